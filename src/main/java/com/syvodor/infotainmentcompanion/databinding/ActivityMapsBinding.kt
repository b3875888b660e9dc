/*
 * Inflates activity_maps without a parent and exposes its root view; the private constructor
 * leaves inflate as the only way to get an instance.
 */
package com.syvodor.infotainmentcompanion.databinding

import android.view.LayoutInflater
import android.view.View
import com.syvodor.infotainmentcompanion.R

/** The view binding of activity_maps, written by hand as no generator runs here. */
class ActivityMapsBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityMapsBinding(inflater.inflate(R.layout.activity_maps, null, false))
    }
}
