/*
 * Each member returns a callback rather than handling the event itself, so an implementer hands
 * out lambdas; the zoom callbacks receive the zoom level.
 */
package com.syvodor.infotainmentcompanion.gps

/** The map gestures a map screen reacts to; each member gives the reaction. */
interface MapInteractions {
    fun onMapZoomInStartListener(): (zoom: Double) -> Unit
    fun onMapZoomInEndListener(): (zoom: Double) -> Unit
    fun onMapZoomOutStartListener(): (zoom: Double) -> Unit
    fun onMapZoomOutEndListener(): (zoom: Double) -> Unit
    fun onMapPanListener(): () -> Unit
    fun onMapRotateListener(): () -> Unit
}
