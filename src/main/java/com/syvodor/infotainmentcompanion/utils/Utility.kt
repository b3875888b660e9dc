/*
 * Helpers for screens: fade navigation, tracked toasts, one-line dialogs, a connectivity check,
 * recursive size clamping, brand drawable lookup by resource name and Gson serialization.
 */
package com.syvodor.infotainmentcompanion.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.syvodor.infotainmentcompanion.UI.CustomToast
import com.syvodor.stradesicure.UI.CDialog
import java.util.Locale

object Utility {
    /** Opens the screen with the same fade as SSActivity.onBackPressed. */
    fun navigateTo(activity: Activity, cls: Class<*>) {
        activity.startActivity(Intent(activity, cls))
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    fun showToast(activity: Activity, text: String) {
        CustomToast(activity, text).show()
    }

    fun oneLineDialog(activity: AppCompatActivity, title: String, text: String) {
        CDialog(activity, title, text).show()
    }

    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when no network is active, which yields false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /** Fits the group's views, nested ones included, to the screen: none is wider or taller than it. */
    fun ridimensionamento(activity: Activity, group: ViewGroup) {
        val metrics = activity.resources.displayMetrics
        for (i in 0 until group.childCount) {
            val view = group.getChildAt(i)
            view.layoutParams?.let {
                // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so minOf keeps them; only
                // fixed sizes beyond the screen shrink, e.g. a width of 100000 becomes
                // widthPixels.
                it.width = minOf(it.width, metrics.widthPixels)
                it.height = minOf(it.height, metrics.heightPixels)
            }
            // The group passed in is not clamped itself, only its descendants at every depth.
            if (view is ViewGroup) ridimensionamento(activity, view)
        }
    }

    /** The drawable named after the brand in lowercase, or null when the app has none. */
    fun getBrandDrawable(context: Context, brand: String): Drawable? {
        // getIdentifier returns 0 when no drawable has that name; lowercasing lets a mixed-case
        // brand find its lowercase drawable.
        val id = context.resources.getIdentifier(brand.lowercase(Locale.ROOT), "drawable", context.packageName)
        return if (id == 0) null else ContextCompat.getDrawable(context, id)
    }

    /**
     * A new Gson instance per call; it serializes the object's fields by reflection.
     */
    fun objectToJsonString(obj: Any): String = Gson().toJson(obj)
}
