/*
 * Map screen that shows the phone's position and the car's position, and stops following the phone
 * once the user moves the map. After the map fragment reports ready, onMapReady registers a GPS
 * provider receiver, the camera gesture listeners, fused location updates and a Firebase car
 * listener, in that order. Phone fixes flow through onLocationChanged, which redraws the marker
 * and circle and recentres while mapFollowsUser is true. Car snapshots flow through
 * onCarLocationChanged. Gesture callbacks clear mapFollowsUser, and the two buttons recentre on
 * phone or car and set it. onDestroy releases the three subscriptions.
 */
package com.syvodor.infotainmentcompanion.activities

import android.Manifest
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.toBitmap
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.syvodor.infotainmentcompanion.R
import com.syvodor.infotainmentcompanion.data.FirebaseClass
import com.syvodor.infotainmentcompanion.databinding.ActivityMapsBinding
import com.syvodor.infotainmentcompanion.gps.LocationExtended
import com.syvodor.infotainmentcompanion.gps.LocationProviderChangedReceiver
import com.syvodor.infotainmentcompanion.gps.MapInteractions
import com.syvodor.stradesicure.UI.ToastSS

/**
 * Map screen.
 * Shows the phone current location and also the car current location.
 * @uses FirebaseClass to retrieve the car location
 * @see LocationExtended
 */
class MapsActivity : SSActivity(), OnMapReadyCallback, MapInteractions {
    companion object {
        /**
         * Used both as the zoom that zoomTo moves to and as the threshold at which the phone's
         * circle becomes visible.
         */
        const val MAP_DEFAULT_ZOOM = 17.0f
        /**
         * Radius of the circle drawn around the phone fix, in metres as CircleOptions expects.
         */
        const val CIRCLE_RADIUS = 200.0
        /**
         * Matched in onRequestPermissionsResult to pick out the answer to the location request
         * made in setupGPS.
         */
        const val GEOLOCATION_PERMISSION_CODE = 1
        /**
         * Assigned to the current instance each time initializeLayout runs.
         */
        internal lateinit var mapsActivity: MapsActivity
    }

    /**
     * Assigned first thing in onMapReady, so it is initialized exactly when that callback has run;
     * onDestroy relies on this to know the GPS receiver was registered.
     */
    internal lateinit var googleMap: GoogleMap
    /**
     * Stays null until the first fix arrives; zoomMapToUser does nothing while it is null.
     */
    internal var userLocation: Location? = null
    internal var carLocation: Location? = null
    internal var userLocCircle: Circle? = null

    /**
     * Set by setupUserLocation so that later GPS re-enables do not run the permission check again.
     */
    internal var isGpsSetup: Boolean = false
    internal var userLocMarker: Marker? = null
    internal var carLocMarker: Marker? = null
    /**
     * The setter reads userLocationBtn, so it must not be assigned before setupViews runs; the
     * initializer does not call the setter.
     */
    internal var mapFollowsUser = true
        set(value) {
            userLocationBtn.visibility =
                if(value)
                    View.INVISIBLE
                else
                    View.VISIBLE

            field = value
        }

    /**
     * Assigned together with locationCallback in setupUserLocation; onDestroy removes updates only
     * when it is initialized.
     */
    internal lateinit var locationClient : FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private val gpsReceiver = LocationProviderChangedReceiver()
    /**
     * Both kept so onDestroy can detach the exact listener from the exact reference; they stay
     * null if no reference was available.
     */
    private var carLocationReference: DatabaseReference? = null
    private var carLocationListener: ValueEventListener? = null
    internal lateinit var carLocationBtn: View
    internal lateinit var userLocationBtn: View

    /**
     * createMap must run before setupViews because the buttons exist only after setContentView.
     */
    public override fun initializeLayout() {
        mapsActivity = this
        //Setup map UI
        createMap()
        setupViews()
    }

    private fun setupViews() {
        carLocationBtn = findViewById(R.id.maps_resetcar)
        userLocationBtn = findViewById(R.id.maps_resetuser)
        carLocationBtn.setOnClickListener {zoomMapToCar()}
        userLocationBtn.setOnClickListener {zoomMapToUser()}
    }

    /**
     * Sets up a Google Map [com.google.android.gms.maps.GoogleMap]
     */
    fun createMap(){
        //Setup the map
        val binding = ActivityMapsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Works only after setContentView; the cast throws if the map view is not a
        // SupportMapFragment.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // Completes asynchronously by calling onMapReady, where all map-dependent setup happens.
        mapFragment.getMapAsync(this)
    }

    /**
     * Sets up the map interaction listeners
     */
    private fun setupMap() {
        // Setting the camera listeners again replaces those set in onMapReady, which also restarts
        // their captured gesture state.
        setMapInteractionTrackingListeners()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Stored before the setup steps because every helper below reads googleMap.
        this.googleMap = googleMap

        // An exception in any step skips the steps after it without notice, so the car listener
        // depends on the earlier steps succeeding.
        try {
            //Setups intent listeners for gps status
            setupBroadcastGpsReceiver()
            setMapInteractionTrackingListeners()
            setupGPS()
            setupCarLocationListener()
        } catch (e: Exception) {
        }
    }

    private fun setupBroadcastGpsReceiver() {
        registerReceiver(gpsReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    /**
     * With GPS off, it warns and stops; otherwise it either starts updates directly or requests
     * permission and lets onRequestPermissionsResult continue.
     */
    private fun setupGPS(){
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        //GPS provider is disabled
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            insufficientPermissions()
            return
        }

        // The request is made only when both fine and coarse are missing; either one granted is
        // enough to proceed.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            //Permission is not granted yet: request permission
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ), GEOLOCATION_PERMISSION_CODE
            )
        } else {
            //Permission is already granted, continue setting up the map
            setupUserLocation()
            setupMap()
        }
    }

    /**
     * When GPS turns off, the last markers stay on the map because insufficientPermissions passes
     * null to onLocationChanged.
     */
    fun onGpsStatusChanged(isGpsEnabled: Boolean) {
        if(isGpsEnabled) {
            // Only the first enable sets up location, through the permission check. Later toggles
            // reuse the existing request.
            if(!isGpsSetup) {
                setupGPS()
            }

        }
        else{
            insufficientPermissions()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Other request codes get only the super call. For this code, setupMap runs whether or not
        // permission was granted, so gesture tracking works even without location.
        if (requestCode == GEOLOCATION_PERMISSION_CODE) {
            //Request permissions rejected (fine or coarse is enough; an empty result is a cancel)
            if (grantResults.none { it == PackageManager.PERMISSION_GRANTED })
                insufficientPermissions()
            else
                setupUserLocation()

            //Setup the map
            setupMap()
        }
    }

    /**
     * If FirebaseClass.carLocationReference is null, nothing is registered and both fields stay
     * null.
     */
    private fun setupCarLocationListener(){
        carLocationReference = FirebaseClass.carLocationReference
        // Firebase returns the listener it was given, which is what onDestroy later removes.
        carLocationListener = carLocationReference?.addValueEventListener(object : ValueEventListener {
            // A snapshot that does not map to LocationExtended is skipped, leaving the last car
            // marker in place.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                //Called every time the car updates the location
                val coordinate = dataSnapshot.getValue(LocationExtended::class.java) ?: return
                onCarLocationChanged(coordinate) //Triggers map redraw
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    /**
     * Fixes are requested about every second at balanced power accuracy and delivered on the main
     * looper, so the map calls in onLocationChanged run on the UI thread.
     */
    private fun setupUserLocation(){
        isGpsSetup = true

        val locationRequest = LocationRequest.create().apply {
            interval = 1000
            fastestInterval = 1000
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                // The result or its last location may be null; onLocationChanged ignores null.
                onLocationChanged(locationResult?.lastLocation)
            }
        }

        locationClient = LocationServices.getFusedLocationProviderClient(this)
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        // Draws the cached last location right away instead of waiting for the first update. Tying
        // the listener to this activity drops it when the activity stops.
        locationClient.lastLocation.addOnSuccessListener(this) { location : Location? ->
            onLocationChanged(location)
        }
    }

    override fun onDestroy() {
        // Releases what onMapReady set up: the GPS receiver, the location updates and the car listener.
        if (::googleMap.isInitialized) unregisterReceiver(gpsReceiver)
        if (::locationClient.isInitialized) locationClient.removeLocationUpdates(locationCallback)
        carLocationListener?.let { carLocationReference?.removeEventListener(it) }
        super.onDestroy()
    }

    /**
     * Removes the old marker and circle before adding new ones, so at most one of each is on the
     * map.
     */
    fun onLocationChanged(location: Location?) {
        if(location == null) return
        val coordinate = LatLng(location.latitude, location.longitude)
        // The icon is scaled to 33 by 33 pixels; the non-null assertion below requires the
        // drawable resource to resolve.
        val bm: Bitmap? = getDrawable(R.drawable.location_icon)?.toBitmap(33,33)
        val markerOptions = MarkerOptions().position(coordinate).icon(BitmapDescriptorFactory.fromBitmap(bm!!))
        val markerCircle = CircleOptions().center(markerOptions.position).radius(CIRCLE_RADIUS).strokeColor(0x0F1E90FF).fillColor(0x301E90FF).strokeWidth(10f)

        userLocation = location

        userLocCircle?.remove()
        userLocMarker?.remove()
        userLocMarker = googleMap.addMarker(markerOptions)
        userLocCircle = googleMap.addCircle(markerCircle)

        // The zoom animation is asynchronous, so the circle check below reads the current zoom
        // rather than the target.
        if(mapFollowsUser)
            zoomMapToUser()

        // Example: at zoom 15, a fix starts an animation toward 17 but the circle stays hidden
        // until a later fix sees zoom 17.
        refreshLocationCircle()
    }

    /**
     * Only replaces the car marker and stores the fix for the car button; it never moves the
     * camera.
     */
    private fun onCarLocationChanged(location: Location) {
        val bm: Bitmap? = getDrawable(R.drawable.car_icon)?.toBitmap(100,60)
        val markerOptions = MarkerOptions().position(LatLng(location.latitude, location.longitude)).icon(BitmapDescriptorFactory.fromBitmap(bm!!))

        carLocation = location

        carLocMarker?.remove()
        carLocMarker = googleMap.addMarker(markerOptions)
    }

    /**
     * Example: zoom 16.5 hides the circle and zoom 17 shows it. It is refreshed only when a phone
     * fix arrives.
     */
    private fun refreshLocationCircle(){
        //Toggle visibility of the user fixed location circle
        userLocCircle?.isVisible = mapZoom >= MAP_DEFAULT_ZOOM
    }

    /**
     * The four local variables are shared by the three listener closures and live as long as this
     * registration.
     */
    private fun setMapInteractionTrackingListeners(){
        var isZoomInStarted = false
        var isZoomOutStarted = false
        var lastCameraPosition : CameraPosition = googleMap.cameraPosition
        // Starting from a non-gesture reason makes moves that happen before the first gesture
        // count as programmatic and be ignored.
        var lastCameraChangeReason = GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION

        // A gesture records the baseline camera position and fires pan at once, so any touch on
        // the map stops following.
        googleMap.setOnCameraMoveStartedListener { reason ->
            lastCameraChangeReason = reason

            if(lastCameraChangeReason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                lastCameraPosition = googleMap.cameraPosition
                onMapPanListener().invoke()
            }
        }

        googleMap.setOnCameraMoveListener {
            // Each direction's start event fires once per gesture. Its flag stays set until an
            // idle event sees the zoom changed in that same direction. Animations start none.
            if(lastCameraChangeReason != GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) return@setOnCameraMoveListener
            // Example: baseline zoom 15, a pinch reaches 15.4, zoom-in start fires once and is not
            // repeated at 15.8.
            if(googleMap.cameraPosition.zoom > lastCameraPosition.zoom && !isZoomInStarted){
                isZoomInStarted = true
                onMapZoomInStartListener().invoke(googleMap.cameraPosition.zoom.toDouble())
            }
            else if(googleMap.cameraPosition.zoom < lastCameraPosition.zoom && !isZoomOutStarted){
                isZoomOutStarted = true
                onMapZoomOutStartListener().invoke(googleMap.cameraPosition.zoom.toDouble())
            }

        }

        // Only gesture-driven moves are classified, by comparing the resting camera against the
        // baseline taken at gesture start.
        googleMap.setOnCameraIdleListener {
            if (lastCameraChangeReason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {

                //check for rotation change
                if (googleMap.cameraPosition.bearing != lastCameraPosition.bearing) onMapRotateListener().invoke()

                //check for dragging change
                val isCurrentlyZooming = isZoomInStarted || isZoomOutStarted
                // Counted as a drag only when the target moved with unchanged bearing and no zoom
                // flag is set.
                if (googleMap.cameraPosition.bearing == lastCameraPosition.bearing
                    && googleMap.cameraPosition.target != lastCameraPosition.target
                    && !isCurrentlyZooming
                ) {
                    onMapPanListener().invoke()
                }

                if (googleMap.cameraPosition.zoom > lastCameraPosition.zoom && isZoomInStarted) {
                    onMapZoomInEndListener().invoke(googleMap.cameraPosition.zoom.toDouble())
                    isZoomInStarted = false
                }
                if (googleMap.cameraPosition.zoom < lastCameraPosition.zoom && isZoomOutStarted){
                    onMapZoomOutEndListener().invoke(googleMap.cameraPosition.zoom.toDouble())
                    isZoomOutStarted = false
                }

                // Resetting the baseline and the reason makes later programmatic animations, such
                // as zoomTo, pass unclassified.
                lastCameraPosition = googleMap.cameraPosition
                lastCameraChangeReason = GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION
            }
        }
    }

    /**
     * This and the five listeners below all just clear mapFollowsUser and ignore the zoom value.
     */
    override fun onMapZoomInStartListener(): (zoom: Double) -> Unit  {
        return { zoom: Double ->
            mapFollowsUser = false
        }
    }

    override fun onMapZoomInEndListener(): (zoom: Double) -> Unit {
        return { zoom: Double ->
            mapFollowsUser = false
        }
    }

    override fun onMapZoomOutStartListener(): (zoom: Double) -> Unit {
        return {zoom: Double ->
            mapFollowsUser = false
        }
    }

    override fun onMapZoomOutEndListener(): (zoom: Double) -> Unit {
        return {
            mapFollowsUser = false
        }
    }



    override fun onMapPanListener(): () -> Unit {
        return{
            mapFollowsUser = false
        }
    }

    override fun onMapRotateListener(): () -> Unit {
        return{
            mapFollowsUser = false
        }
    }

    /**
     * Reads the live camera zoom, so it needs googleMap to be initialized.
     */
    private val mapZoom
        get() =  googleMap.cameraPosition.zoom

    /**
     * The button entry points animate and pass no completion callback.
     */
    private fun zoomMapToUser() {
        zoomMapToUser(true, null)
    }

    private fun zoomMapToCar(){
        zoomMapToCar(true, null)
    }

    /**
     * The flag is set before the move and again in the callback, which runs on both finish and
     * cancel.
     */
    private fun zoomMapToUser(animate: Boolean, runnable: Runnable?) {
        if(userLocation == null)return
        mapFollowsUser = true
        zoomTo(userLocation!!, animate, Runnable {
            runnable?.run()
            mapFollowsUser = true
        })
    }

    /**
     * Turning following off shows the phone button, so the user can return to the phone.
     */
    private fun zoomMapToCar(animate: Boolean, runnable: Runnable?) {
        if(carLocation == null) return
        mapFollowsUser = false
        zoomTo(carLocation!!, animate, Runnable {
            runnable?.run()
            mapFollowsUser = false
        })
    }

    /**
     * Always centres at MAP_DEFAULT_ZOOM; the runnable runs right away for an instant move, or
     * after the animation ends or is cancelled.
     */
    private fun zoomTo(location: Location, animate: Boolean, runnable: Runnable?) {
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), MAP_DEFAULT_ZOOM)

        if (!animate) {
            googleMap.moveCamera(cameraUpdate)

            runnable?.run()
        } else googleMap.animateCamera(
            cameraUpdate,
            object : GoogleMap.CancelableCallback {
                override fun onCancel() {
                    runnable?.run()
                }

                override fun onFinish() {
                    runnable?.run()
                }
            })
    }

    /**
     * Displays a warning message informing the user that location services are disabled regardless of the permissions
     */
    private fun insufficientPermissions() {
        // Passing null to onLocationChanged returns at once, so markers and circle already drawn
        // stay.
        ToastSS.show(this, getString(R.string.request_permissions))
        onLocationChanged(null)
    }
}
