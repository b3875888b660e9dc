package com.syvodor.infotainmentcompanion.gps

import android.location.Location

/** A Location that the database can fill: it has a no-arg constructor. */
class LocationExtended : Location("")
