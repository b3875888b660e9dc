// Stand-in for Google Maps (not served here; a renderer): a map that keeps its markers, circles and
// camera and draws nothing. A drag on SupportMapFragment's plain view moves the camera as a gesture.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.pow

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(CameraPosition(latLng, zoom, 0f, 0f))
}

class GoogleMap internal constructor() {
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        private set
    val markers = mutableListOf<Marker>()
    val circles = mutableListOf<Circle>()
    private var moveStartedListener: OnCameraMoveStartedListener? = null
    private var moveListener: OnCameraMoveListener? = null
    private var idleListener: OnCameraIdleListener? = null

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStartedListener = listener }
    fun setOnCameraMoveListener(listener: OnCameraMoveListener) { moveListener = listener }
    fun setOnCameraIdleListener(listener: OnCameraIdleListener) { idleListener = listener }

    fun addMarker(options: MarkerOptions): Marker? = Marker(options.position, markers).also { markers.add(it) }
    fun addCircle(options: CircleOptions) = Circle(options.center, options.radius, circles).also { circles.add(it) }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }

    fun animateCamera(update: CameraUpdate, callback: CancelableCallback?) {
        // The camera jumps at once and onFinish is called before this returns; no move-started,
        // move or idle listener is told. Google Maps animates and reports the move to these
        // listeners.
        moveCamera(update)
        callback?.onFinish()
    }

    /** A user's drag by (dx, dy) pixels moves the camera target the other way. */
    internal fun drag(dx: Float, dy: Float, first: Boolean) {
        if (first) moveStartedListener?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE)
        // Pans linearly at 360 degrees per 256·2^zoom pixels, so at zoom 2 one pixel is about 0.35
        // degrees either way; latitude is neither Mercator-scaled nor clamped, unlike Google Maps.
        val degreesPerPixel = 360.0 / (256 * 2.0.pow(cameraPosition.zoom.toDouble()))
        val target = cameraPosition.target
        cameraPosition = cameraPosition.copy(
            target = LatLng(target.latitude + dy * degreesPerPixel, target.longitude - dx * degreesPerPixel)
        )
        moveListener?.onCameraMove()
    }

    internal fun idle() = idleListener?.onCameraIdle()

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 3
        }
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply {
            setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> dragging = false
                    // Only a one-finger drag moves the camera; there is no pinch zoom, rotation,
                    // tilt or fling as on a real map.
                    MotionEvent.ACTION_MOVE -> {
                        map.drag(event.x - lastX, event.y - lastY, !dragging)
                        dragging = true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) map.idle()
                }
                lastX = event.x
                lastY = event.y
                true
            }
        }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
