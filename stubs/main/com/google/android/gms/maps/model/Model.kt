// Stand-in for the Google Maps model classes (not served here) that the app calls.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Latitude and longitude are kept as given, while Google Maps' LatLng clamps latitude to ±90 and
 * wraps longitude into −180 to 180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float)

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun icon(descriptor: BitmapDescriptor) = apply { icon = descriptor }
}

class CircleOptions {
    var center = LatLng(0.0, 0.0)
        private set
    var radius = 0.0
        private set
    var strokeColor = 0
        private set
    var fillColor = 0
        private set
    var strokeWidth = 0f
        private set

    fun center(latLng: LatLng) = apply { center = latLng }
    fun radius(meters: Double) = apply { radius = meters }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun fillColor(color: Int) = apply { fillColor = color }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
}

class Marker internal constructor(val position: LatLng, private val onMap: MutableList<Marker>) {
    fun remove() {
        onMap.remove(this)
    }
}

class Circle internal constructor(val center: LatLng, val radius: Double, private val onMap: MutableList<Circle>) {
    var isVisible = true

    fun remove() {
        onMap.remove(this)
    }
}
