/*
 * Catches uncaught exceptions, saves each stack trace as a timestamped text file in the public
 * Documents directory, then hands the exception on to the handler that was the default when this
 * object was built.
 */
package com.syvodor.infotainmentcompanion.support

import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date

class ExceptionHandler : Thread.UncaughtExceptionHandler{
    private val defaultUEH: Thread.UncaughtExceptionHandler

    init {
        // Read once at construction, so the handler installed before this one is the one called
        // after each write.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler()
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        val stacktrace = StringWriter()
        val writer = PrintWriter(stacktrace)
        e.printStackTrace(writer)
        val currentStacktrace = stacktrace.toString()
        writer.close()

        writeToFile(currentStacktrace)
        // Called only after the write attempt, so the trace is stored before the previous handler
        // runs.
        defaultUEH.uncaughtException(t, e)
    }

    private fun writeToFile(currentStacktrace: String) {
        lateinit var stream : FileOutputStream
        try {
            // Names are only second-precise, so two crashes within one second write to the same
            // file name.
            val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
            val date = sdf.format(Date())
            val filename: String = "$date.txt"
            val file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            val f = File(file, filename)
            stream = f.outputStream()
        } catch (e: Exception){
            Log.e("ExceptionHandler", e.message!!)
            return
        }

        try {
            stream.use {
                it.write(currentStacktrace.toByteArray())
            }
        } catch (e: Exception){
            Log.e("ExceptionHandler", e.message!!)
        }
    }
}
