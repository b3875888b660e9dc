package com.syvodor.infotainmentcompanion

import android.Manifest
import android.widget.TextView
import com.syvodor.infotainmentcompanion.activities.MainActivity
import com.syvodor.infotainmentcompanion.activities.QrCodeScanActivity
import com.syvodor.stradesicure.UI.CDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StartTest : AppTest() {
    @Test
    fun firstStartShowsWelcomeOnceAndAsksForCamera() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(app.getString(R.string.nonconnesso), main.findViewById<TextView>(R.id.main_stato).text)
        val dialog = ShadowDialog.getLatestDialog() as CDialog
        assertEquals(app.getString(R.string.welcome), dialog.findViewById<TextView>(R.id.short_dialog_title).text)
        assertEquals(app.getString(R.string.intro), dialog.findViewById<TextView>(R.id.short_dialog_description).text)
        assertEquals(QrCodeScanActivity.CAMERA_PERM_ID, shadowOf(main).lastRequestedPermission.requestCode)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }
}
