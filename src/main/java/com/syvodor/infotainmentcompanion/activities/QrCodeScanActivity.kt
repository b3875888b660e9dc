/*
 * Scans a QR code whose JSON text holds a pin and a plate, and stores them in ApplicationData.
 * onCreate builds a ZXing scanner view. onResume registers this activity as its result handler and
 * starts the camera, and onPause stops it. handleResult then disconnects the current client and
 * asks FirebaseClass whether the plate is premium. Its callback stores the plate, shows a toast
 * and, for a premium car, starts the connection service through MainActivity.
 */
package com.syvodor.infotainmentcompanion.activities

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.zxing.Result
import com.syvodor.infotainmentcompanion.R
import com.syvodor.infotainmentcompanion.data.ApplicationData
import com.syvodor.infotainmentcompanion.data.FirebaseClass
import com.syvodor.infotainmentcompanion.http.ConnectionService
import com.syvodor.infotainmentcompanion.support.QRCodeReader
import com.syvodor.infotainmentcompanion.support.RunnablePar
import me.dm7.barcodescanner.zxing.ZXingScannerView
import java.util.Locale

class QrCodeScanActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {
    private var mScannerView: ZXingScannerView? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)


        supportActionBar?.hide()

        startCamera()
    }

    fun startCamera() {
        // Each call builds a new scanner view and makes it the whole content, replacing any
        // earlier one.
        mScannerView = ZXingScannerView(this)
        setContentView(mScannerView)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the request with CAMERA_PERM_ID is handled. An empty grant array gives null from
        // firstOrNull, so it finishes just like a denial.
        if (requestCode == CAMERA_PERM_ID) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            } else {
                finish()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // The handler is registered again on each resume so that decoded codes reach handleResult.
        mScannerView?.setResultHandler(this)
        mScannerView?.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView!!.stopCamera()
    }

    /**
     * RESULT_OK is set before parsing; a bad payload turns it to RESULT_CANCELED. A null text
     * returns at once and skips finish(); a parse error is logged and still reaches finish().
     */
    override fun handleResult(rawResult: Result?) {
        setResult(Activity.RESULT_OK, intent)
        try {
            val s = rawResult?.text ?: return
            // Gson maps the JSON fields onto QrcodeData. Text that is not valid JSON throws and
            // falls into the catch below.
            val data = Gson().fromJson(s, QRCodeReader.QrcodeData::class.java)
            ApplicationData.pin = data.pin


            ConnectionService.disconnectClient(this@QrCodeScanActivity)
            FirebaseClass.isPremiumCar(data.targa, object : RunnablePar {
                override fun run(result: Any?) {
                    if (result as Boolean) {
                        ApplicationData.username = data.targa
                        // The message contains a "${auto}" placeholder for the plate
                        Toast.makeText(
                            this@QrCodeScanActivity,
                            getString(R.string.connected_to).replace(
                                "\${auto}",
                                data.targa.uppercase(Locale.ROOT)
                            ),
                            Toast.LENGTH_LONG
                        ).show()

                        // If MainActivity.mainActivity is null, the safe call skips starting the
                        // service.
                        MainActivity.mainActivity?.startConnectionService()
                    } else {
                        // The plate is stored here too, so a non-premium car still becomes the
                        // current username, only without the service being started.
                        ApplicationData.username = data.targa
                        Toast.makeText(
                            this@QrCodeScanActivity,
                            getString(R.string.car_not_premium),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })
        } catch (e: Exception) {
            println(e.message)
            setResult(Activity.RESULT_CANCELED)
        }

        finish()
    }

    companion object {
        const val CAMERA_PERM_ID = 1005
    }
}
