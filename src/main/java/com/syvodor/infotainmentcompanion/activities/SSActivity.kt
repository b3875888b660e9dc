/*
 * Base for activities. onCreate stores the activity in currentContext, lets the subclass build its
 * layout through initializeLayout, then runs onPageLoaded. onPageLoaded adds the custom top bar
 * and calls Utility.ridimensionamento only when the layout has a view with id parent. onPause
 * hides and empties the shared CustomToast list.
 */
package com.syvodor.infotainmentcompanion.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.syvodor.infotainmentcompanion.R
import com.syvodor.infotainmentcompanion.UI.CustomToast
import com.syvodor.infotainmentcompanion.utils.Utility

abstract class SSActivity: AppCompatActivity() {

    private fun setupTopbar() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setBackgroundDrawable(resources.getDrawable(R.drawable.topbar))
        supportActionBar?.setCustomView(R.layout.topbar)

        findViewById<View?>(R.id.topbar_lefticon)?.setOnClickListener() {
            onBackPressed()
        }
    }

    open fun setContentView() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        currentContext = this
        // The layout set here is what onPageLoaded searches for R.id.parent. Without it, the top
        // bar and the resizing are skipped.
        initializeLayout()

        onPageLoaded()
    }

    abstract fun initializeLayout()

    open fun onPageLoaded() {
        val v: ViewGroup? = findViewById(R.id.parent)
        if (v != null) {
            setupTopbar()
            Utility.ridimensionamento(this, v)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onPause() {
        super.onPause()

        for (t in CustomToast.toasts) {
            t.hide()
        }

        CustomToast.toasts.clear()
    }

    companion object {
        /**
         * Holds the most recently created SSActivity. As a lateinit, reading it before any
         * onCreate throws.
         */
        lateinit var currentContext: AppCompatActivity
    }
}
