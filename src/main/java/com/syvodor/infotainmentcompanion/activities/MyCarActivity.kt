/*
 * Shows the car screen with a maps button, a premium checkout button and the car's brand logo.
 * Both buttons first require internet and then a stored username, then fetch data through
 * FirebaseClass callbacks before navigating. The maps path needs a premium car that also passes
 * ConnectionService.canConnect. The checkout path opens only when the car is not already premium.
 * A missing username goes to the matching error helper, which shows a toast and disconnects the
 * client.
 */
package com.syvodor.infotainmentcompanion.activities

import android.widget.ImageView
import android.view.View
import com.syvodor.infotainmentcompanion.R
import com.syvodor.infotainmentcompanion.data.ApplicationData
import com.syvodor.infotainmentcompanion.data.FirebaseClass
import com.syvodor.infotainmentcompanion.entities.MyCar
import com.syvodor.infotainmentcompanion.http.ConnectionService
import com.syvodor.infotainmentcompanion.support.RunnablePar
import com.syvodor.infotainmentcompanion.utils.Utility

class MyCarActivity : SSActivity() {
    private lateinit var locationBtn : View
    private lateinit var premiumBtn : View
    private lateinit var carBrandIV : ImageView

    override fun initializeLayout() {
        setContentView(R.layout.activity_mycar)

        locationBtn = findViewById<View>(R.id.mycar_location_btn).apply {
            setOnClickListener {
                tryNavigateToMaps()
            }
        }
        premiumBtn = findViewById<View>(R.id.mycar_premium).apply {
            setOnClickListener {
                navigateToCheckout()
            }
        }
        carBrandIV = findViewById(R.id.mycar_brand)

        updateCarBrandLogo()
    }

    /**
     * Used for both a missing username and a non-premium car: it shows the not-premium toast and
     * drops the connection.
     */
    private fun tryNavigateToMapsOnErr(myActivity : MyCarActivity) {
        Utility.showToast(myActivity, myActivity.getString(R.string.car_not_premium))
        ConnectionService.disconnectClient(myActivity)
    }

    private fun tryNavigateToMaps() {
        if(!Utility.isInternetAvailable(this)) {
            Utility.showToast(this, getString(R.string.network_err))
            return
        }

        if(ApplicationData.username == null) {
            tryNavigateToMapsOnErr(this)
            return
        }

        FirebaseClass.getCarObject(ApplicationData.username!!, RunnablePar { p ->
            val myCar = p as MyCar

            if(!myCar.isPremium) {
                tryNavigateToMapsOnErr(this)
                return@RunnablePar
            }

            // A premium car can still fail canConnect; that case only shows a toast and leaves the
            // connection alone.
            if(!ConnectionService.canConnect(myCar)) {
                Utility.showToast(this, getString(R.string.no_permissions_connect))
                return@RunnablePar
            }

            Utility.navigateTo(this, MapsActivity::class.java)
        })
    }

    /**
     * Reached only when no username is stored.
     */
    private fun navigateToCheckoutOnErr(myActivity : MyCarActivity) {
        Utility.showToast(myActivity, myActivity.getString(R.string.no_auto))
        ConnectionService.disconnectClient(myActivity)
    }

    private fun navigateToCheckout() {
        if(!Utility.isInternetAvailable(this)) {
            Utility.showToast(this, getString(R.string.network_err))
            return
        }

        if(ApplicationData.username == null) {
            navigateToCheckoutOnErr(this)
            return
        }

        // The callback receives a Boolean; a car already marked premium never reaches
        // CheckoutActivity.
        FirebaseClass.isPremiumCar(ApplicationData.username!!, RunnablePar { p ->
            val isAlreadyPremium = p as Boolean

            if(isAlreadyPremium) {
                Utility.showToast(this, getString(R.string.already_premium))
                return@RunnablePar
            }

            Utility.navigateTo(this, CheckoutActivity::class.java)
        })
    }

    /**
     * A null brand, or one with no drawable from getBrandDrawable, returns before setImageDrawable
     * and leaves the image unchanged.
     */
    private fun updateCarBrandLogo() {
        FirebaseClass.getCarBrand(RunnablePar { p ->
            val brand = p as String? ?: return@RunnablePar

            println("MYBRAND IS $brand" )

            carBrandIV.setImageDrawable(
                Utility.getBrandDrawable(
                    this@MyCarActivity,
                    brand) ?: return@RunnablePar
            )
        })
    }
}
