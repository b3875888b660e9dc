/*
 * Shows a title-less modal dialog whose short_dialog layout gets the given title and description.
 * onCreate inflates the layout, clears the window background, fills both text views, then passes
 * the activity and the root view group to Utility.ridimensionamento.
 */
package com.syvodor.stradesicure.UI

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.syvodor.infotainmentcompanion.R
import com.syvodor.infotainmentcompanion.utils.Utility

class CDialog(
    var c: AppCompatActivity,
    var title: String,
    var description: String?
) : Dialog(c), View.OnClickListener {

    /**
     * Without a description the second text view shows an empty string.
     */
    constructor(c: AppCompatActivity, title: String) : this(c, title, "")

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.short_dialog)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The !! throws if the layout has no view with this glowbutton library id.
        val parent = findViewById<ViewGroup>(com.smb.glowbutton.R.id.parent)!!
        val titleTv = findViewById<TextView>(R.id.short_dialog_title)
        val descriptionTv = findViewById<TextView>(R.id.short_dialog_description)

        titleTv.text = title
        descriptionTv.text = description

        Utility.ridimensionamento(c, parent)
    }

    override fun onClick(v: View) {}
}
