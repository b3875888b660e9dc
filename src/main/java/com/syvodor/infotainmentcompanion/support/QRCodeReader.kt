/*
 * Constructing a reader opens the QR scan screen at once; QrcodeData holds three string fields:
 * ipv4, targa and pin.
 */
package com.syvodor.infotainmentcompanion.support

import androidx.appcompat.app.AppCompatActivity
import com.syvodor.infotainmentcompanion.activities.QrCodeScanActivity
import com.syvodor.infotainmentcompanion.utils.Utility

class QRCodeReader(activity: AppCompatActivity){
    init{
        Utility.navigateTo(activity, QrCodeScanActivity::class.java)
    }

    class QrcodeData(val ipv4: String, val targa: String, val pin: String)
}
