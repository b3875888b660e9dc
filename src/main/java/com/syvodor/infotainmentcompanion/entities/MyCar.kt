/*
 * Car record decoded from the database. Every constructor argument has a default, so a no-arg
 * constructor exists for the decoder. Premium status is computed against the current clock.
 */
package com.syvodor.infotainmentcompanion.entities

import android.app.Activity
import com.syvodor.infotainmentcompanion.activities.MainActivity
import com.syvodor.infotainmentcompanion.data.ApplicationData
import com.syvodor.infotainmentcompanion.gps.LocationExtended
import com.syvodor.infotainmentcompanion.http.ConnectionService

/** A car node of the database; premiumDate is the epoch ms up to which premium lasts. */
class MyCar(
    var pin: String? = null,
    var premiumDate: Long = 0,
    var brand: String? = null,
    var ipv4: String? = null,
    var location: LocationExtended? = null
) {
    /**
     * Recomputed on each read, so the same object can stop being premium while held; the default
     * premiumDate of 0 is never premium.
     */
    val isPremium: Boolean
        get() = premiumDate > System.currentTimeMillis()

    companion object {
        /**
         * Forgets the car: plate and pin are cleared and the connection is closed. The main screen
         * shows it is not connected.
         */
        fun logout(activity: Activity) {
            ApplicationData.username = null
            ApplicationData.pin = null
            ConnectionService.disconnectClient(activity)
            // When no main screen is registered, only the stored values and the service change.
            MainActivity.mainActivity?.onConnect(false)
        }
    }
}
