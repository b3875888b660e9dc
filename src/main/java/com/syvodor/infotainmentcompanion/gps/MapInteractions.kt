package com.syvodor.infotainmentcompanion.gps

/** The map gestures a map screen reacts to; each member gives the reaction. */
interface MapInteractions {
    fun onMapZoomInStartListener(): (newRadius: Double) -> Unit
    fun onMapZoomInEndListener(): (newRadius: Double) -> Unit
    fun onMapZoomOutStartListener(): (newRadius: Double) -> Unit
    fun onMapZoomOutEndListener(): (centerLat: Double) -> Unit
    fun onMapPanListener(): () -> Unit
    fun onMapRotateListener(): () -> Unit
}
