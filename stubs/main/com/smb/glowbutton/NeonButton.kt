// Stand-in for GlowButton's NeonButton (not served here): a plain Button usable in layouts.
package com.smb.glowbutton

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class NeonButton(context: Context, attrs: AttributeSet?) : Button(context, attrs)
