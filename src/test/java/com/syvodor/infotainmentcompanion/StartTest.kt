/*
 * Checks first start, shared screen helpers and the crash handler. The welcome dialog appears only
 * once across two main screens, and the camera permission is requested. Size clamping, tracked
 * toasts and ToastSS spacing are exercised on the info screen, and an uncaught exception must be
 * written to a timestamped file in Documents and passed on to the earlier handler.
 */
package com.syvodor.infotainmentcompanion

import android.Manifest
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.syvodor.infotainmentcompanion.UI.CustomToast
import com.syvodor.infotainmentcompanion.activities.InfoActivity
import com.syvodor.infotainmentcompanion.activities.MainActivity
import com.syvodor.infotainmentcompanion.activities.QrCodeScanActivity
import com.syvodor.infotainmentcompanion.utils.Utility
import com.syvodor.stradesicure.UI.CDialog
import com.syvodor.stradesicure.UI.ToastSS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class StartTest : AppTest() {
    @Test
    fun firstStartShowsWelcomeOnceAndAsksForCamera() {
        // Camera denied, so the screen must request it with CAMERA_PERM_ID.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(app.getString(R.string.nonconnesso), main.findViewById<TextView>(R.id.main_stato).text)
        val dialog = ShadowDialog.getLatestDialog() as CDialog
        assertEquals(app.getString(R.string.welcome), dialog.findViewById<TextView>(R.id.short_dialog_title).text)
        assertEquals(app.getString(R.string.intro), dialog.findViewById<TextView>(R.id.short_dialog_description).text)
        assertEquals(QrCodeScanActivity.CAMERA_PERM_ID, shadowOf(main).lastRequestedPermission.requestCode)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // A second screen shows no new dialog: the latest is still the first one.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun screensGetTheTopBarAndTheirToasts() {
        val screen = Robolectric.buildActivity(InfoActivity::class.java).setup()
        val info = screen.get()
        // One child 100000 px wide and 10 px tall: the width is clamped to the screen, the height
        // kept.
        val group = FrameLayout(info).apply { addView(View(info), ViewGroup.LayoutParams(100_000, 10)) }
        Utility.ridimensionamento(info, group)
        assertEquals(info.resources.displayMetrics.widthPixels, group.getChildAt(0).layoutParams.width)
        assertEquals(10, group.getChildAt(0).layoutParams.height)

        Utility.showToast(info, "ciao")
        val toast = ShadowToast.getLatestToast()
        // The top bar's left icon finishes the screen.
        info.findViewById<View>(R.id.topbar_lefticon).performClick()
        assertTrue(info.isFinishing)
        // Pausing cancels the shown CustomToast and empties the shared list.
        screen.pause()
        assertTrue(shadowOf(toast).isCancelled)
        assertTrue(CustomToast.toasts.isEmpty())

        ToastSS.show(app, "primo")
        // Shown 100 ms after the first, the second text does not become the latest toast.
        Thread.sleep(100)
        ToastSS.show(app, "secondo")
        assertEquals("primo", latestToast())
    }

    @Test
    fun uncaughtExceptionIsWrittenToDocumentsAndPassedOn() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = mutableListOf<Throwable>()
        // Replaced so the passed-on throwable is captured; restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn.add(e) }
        try {
            // Creating the main screen installs the crash handler, which wraps the current
            // default.
            Robolectric.buildActivity(MainActivity::class.java).setup()
            val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).apply { mkdirs() }
            // Throwing on a new thread reaches the default handler, and join waits until it has
            // written the file.
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }

            assertEquals("boom", passedOn.single().message)
            // Names a four-digit year followed by five two-digit fields joined by underscores,
            // ending in .txt.
            val log = documents.listFiles()!!.single { it.name.matches(Regex("""\d{4}(_\d{2}){5}\.txt""")) }
            assertTrue(log.readText().startsWith("java.lang.IllegalStateException: boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
