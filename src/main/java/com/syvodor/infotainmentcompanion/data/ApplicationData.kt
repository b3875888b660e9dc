/*
 * Keeps the first-launch flag, the pin and the plate in the SharedPreferences held by preferences,
 * which has to be assigned before use. isFirstStart and the username setter assert it non-null,
 * while pin and the username getter just return null.
 */
package com.syvodor.infotainmentcompanion.data

import android.content.SharedPreferences
import com.google.gson.Gson
import java.util.Locale

object ApplicationData {
    private const val DATA_ID = "data"
    private const val FIRST_LAUNCH_ID = "FIRST_LAUNCH_ID"
    private const val TARGA_ID = "TARGA_ID"
    private const val PIN_ID = "PIN_ID"
    private val PIN_DEFAULT: String? = null
    private val TARGA_DEFAULT = null
    private const val FIRST_LAUNCH_DEFAULT = true

    var preferences: SharedPreferences? = null

    var isFirstStart: Boolean
        get(){
            // Reads true until the flag is first written.
            return preferences?.getBoolean(FIRST_LAUNCH_ID, FIRST_LAUNCH_DEFAULT)!!
        }
        set(firstLaunch){
            val editor = preferences?.edit()
            editor!!.putBoolean(FIRST_LAUNCH_ID, firstLaunch)
            editor.apply()
        }

    var pin: String?
        get() {
            return preferences?.getString(PIN_ID, PIN_DEFAULT)
        }
        set(pin) {
            val editor = preferences?.edit()
            // A null pin removes the stored one, so the getter returns null.
            editor?.putString(PIN_ID, pin)

            editor?.apply()
        }

    var username: String?
        get() {
            val json = preferences?.getString(TARGA_ID, TARGA_DEFAULT)
            val targa = Gson().fromJson(json, String::class.java)

            // A stored "null" text means no plate is set
            return if (targa.equals("null", true))
                null
            else
                targa
        }
        set(targa) {
            // The plate is uppercased and stored as JSON, so ab12 is saved as the quoted text
            // "AB12" and a null plate as the bare text null, which the getter turns back into
            // null.
            val json = Gson().toJson(targa?.uppercase(Locale.ROOT))
            val editor = preferences?.edit()
            editor!!.putString(TARGA_ID, json)
            editor.apply()
        }

}
