/*
 * Builds Realtime Database references to car nodes and reads a car once, handing the decoded MyCar
 * to a RunnablePar callback. The derived references for the stored car are rebuilt from
 * ApplicationData.username on every access, so they follow plate changes. The premium and brand
 * queries are thin layers over that single read.
 */
package com.syvodor.infotainmentcompanion.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.syvodor.infotainmentcompanion.entities.MyCar
import com.syvodor.infotainmentcompanion.support.RunnablePar
import java.util.Locale

/**
 * The cars in the database, under cars/<PLATE> with the plate in uppercase. The references of the
 * stored plate's car are computed on each read and are null without a plate.
 */
object FirebaseClass {
    /**
     * Locale.ROOT keeps casing free of locale rules, so "ab123cd" and "AB123CD" both reach
     * cars/AB123CD.
     */
    private fun carReference(plate: String): DatabaseReference =
        FirebaseDatabase.getInstance().getReference("cars").child(plate.uppercase(Locale.ROOT))

    private val myCarReference
        get() = ApplicationData.username?.let { carReference(it) }

    val pinReference get() = myCarReference?.child("pin")
    val premiumDateReference get() = myCarReference?.child("premiumDate")
    val carLocationReference get() = myCarReference?.child("location")

    /** Reads the car once; a missing car gives a MyCar with defaults. */
    fun getCarObject(plate: String, callback: RunnablePar) {
        carReference(plate).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The callback receives Any, which is why callers cast back to MyCar.
                callback.run(dataSnapshot.getValue(MyCar::class.java) ?: MyCar())
            }

            // A cancelled read never invokes the callback, so a caller waiting on it gets nothing.
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    fun isPremiumCar(plate: String, callback: RunnablePar) {
        getCarObject(plate) { callback.run((it as MyCar).isPremium) }
    }

    /** The stored plate's car brand, or null. */
    fun getCarBrand(callback: RunnablePar) {
        // With no stored plate the callback gets null at once and no read happens.
        getCarObject(ApplicationData.username ?: return callback.run(null)) { callback.run((it as MyCar).brand) }
    }
}
