/*
 * Checks the map screen: it follows the user with a marker, a 200 m circle and a zoom-17 camera,
 * shows the car at its database location, offers reset buttons after a drag and drops its
 * listeners when destroyed. A second test walks through GPS off, the provider broadcast, the
 * permission request and a coarse-only grant.
 */
package com.syvodor.infotainmentcompanion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.FirebaseDatabase
import com.syvodor.infotainmentcompanion.activities.MapsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MapsTest : AppTest() {
    private val locationManager get() = app.getSystemService(LocationManager::class.java)

    @Before
    fun grantLocation() {
        // Granted before every test; the GPS test denies them again itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun openMap() = Robolectric.buildActivity(MapsActivity::class.java).setup().also { idle() }

    private fun drag(view: View) {
        val now = SystemClock.uptimeMillis()
        // DOWN at (10,10), then MOVE and UP at (60,60): a 50-pixel diagonal drag that the screen
        // sees as a pan.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 60f))
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at, at, 0))
    }

    @Test
    fun mapFollowsTheUserAndShowsTheCar() {
        writeCar("MP202KK", "1234", premium = true)
        storeCar("MP202KK", "1234")
        // GPS is on before the screen opens, so no GPS prompt gets in the way.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val screen = openMap()
        val maps = screen.get()
        val user = LatLng(45.0, 9.0)
        // The simulated fix goes to registered listeners, and idle runs their callbacks.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = user.latitude
            longitude = user.longitude
        })
        idle()
        assertEquals(user, maps.userLocMarker!!.position)
        assertEquals(user, maps.userLocCircle!!.center)
        assertEquals(200.0, maps.userLocCircle!!.radius, 0.0)
        assertEquals(user, maps.googleMap.cameraPosition.target)
        assertEquals(17f, maps.googleMap.cameraPosition.zoom)

        // Writing the location child moves the car marker once the screen decodes it.
        FirebaseDatabase.getInstance().getReference("cars/MP202KK/location")
            .setValue(mapOf("latitude" to 45.5, "longitude" to 9.5))
        idle()
        val carAt = LatLng(45.5, 9.5)
        assertEquals(carAt, maps.carLocMarker!!.position)

        val resetUser = maps.findViewById<View>(R.id.maps_resetuser)
        // The reset-user button stays hidden while the camera follows the user and appears after a
        // pan.
        assertEquals(View.INVISIBLE, resetUser.visibility)
        // The touch goes to the map fragment's view, where the gesture is recognised.
        drag(maps.supportFragmentManager.findFragmentById(R.id.map)!!.requireView())
        assertEquals(View.VISIBLE, resetUser.visibility)
        assertTrue(maps.googleMap.cameraPosition.target != user)

        resetUser.performClick()
        assertEquals(user, maps.googleMap.cameraPosition.target)
        assertEquals(View.INVISIBLE, resetUser.visibility)
        maps.findViewById<View>(R.id.maps_resetcar).performClick()
        assertEquals(carAt, maps.googleMap.cameraPosition.target)

        // After destroy no location listener remains, and later database writes leave the car
        // marker where it was.
        screen.destroy()
        assertTrue(shadowOf(locationManager).locationUpdateListeners.isEmpty())
        FirebaseDatabase.getInstance().getReference("cars/MP202KK/location")
            .setValue(mapOf("latitude" to 46.0, "longitude" to 10.0))
        idle()
        assertEquals(carAt, maps.carLocMarker!!.position)
    }

    @Test
    fun gpsOffAsksForItThenForPermissionAndCoarseIsEnough() {
        // Both permissions denied and GPS off: the screen shows request_permissions and skips
        // setup.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val maps = openMap().get()
        assertEquals(app.getString(R.string.request_permissions), latestToast())
        assertFalse(maps.isGpsSetup)

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Only once GPS reports on does the screen request location permission.
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        idle()
        assertEquals(MapsActivity.GEOLOCATION_PERMISSION_CODE, shadowOf(maps).lastRequestedPermission.requestCode)
        // Empty arrays, as Android sends when the request is cancelled, leave setup undone.
        maps.onRequestPermissionsResult(MapsActivity.GEOLOCATION_PERMISSION_CODE, arrayOf(), intArrayOf())
        assertFalse(maps.isGpsSetup)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Fine denied and coarse granted: one granted entry suffices, and exactly one location
        // listener is registered.
        maps.onRequestPermissionsResult(MapsActivity.GEOLOCATION_PERMISSION_CODE,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertTrue(maps.isGpsSetup)
        assertEquals(1, shadowOf(locationManager).locationUpdateListeners.size)
    }
}
