/*
 * A screen whose only behaviour is to set the checkout layout in its initializeLayout override.
 */
package com.syvodor.infotainmentcompanion.activities

import com.syvodor.infotainmentcompanion.R

/** Where a car that is not premium becomes one. */
class CheckoutActivity : SSActivity() {
    override fun initializeLayout() {
        setContentView(R.layout.activity_checkout)
    }
}
