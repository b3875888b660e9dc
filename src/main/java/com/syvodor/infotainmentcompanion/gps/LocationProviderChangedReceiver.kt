/*
 * On each broadcast, asks LocationManager whether the GPS provider is enabled and passes that
 * boolean to the map screen held in MapsActivity's companion.
 */
package com.syvodor.infotainmentcompanion.gps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.syvodor.infotainmentcompanion.activities.MapsActivity

/** Tells the map screen whether the GPS provider is on after each providers change. */
class LocationProviderChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The provider state is read from LocationManager, not from the intent.
        MapsActivity.mapsActivity.onGpsStatusChanged(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    }
}
