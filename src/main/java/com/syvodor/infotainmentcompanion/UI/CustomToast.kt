/*
 * Wraps a long-duration toast; each show also adds the instance to a shared companion list, and
 * hide cancels the underlying toast without removing it from that list.
 */
package com.syvodor.infotainmentcompanion.UI

import android.content.Context
import android.widget.Toast

/** A toast that is tracked while shown, so that a screen can hide it when it pauses. */
class CustomToast(context: Context, text: String) {
    private val toast = Toast.makeText(context, text, Toast.LENGTH_LONG)

    fun show() {
        toast.show()
        toasts.add(this)
    }

    fun hide() {
        toast.cancel()
    }

    companion object {
        val toasts = mutableListOf<CustomToast>()
    }
}
