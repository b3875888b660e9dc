/*
 * A screen that only sets the info layout in its initializeLayout override.
 */
package com.syvodor.infotainmentcompanion.activities

import com.syvodor.infotainmentcompanion.R

/** The app's information. */
class InfoActivity : SSActivity() {
    override fun initializeLayout() {
        setContentView(R.layout.activity_info)
    }
}
