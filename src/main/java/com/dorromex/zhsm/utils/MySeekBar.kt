/*
 * A subclass of AppCompatSeekBar that only forwards the three standard view constructors, so it
 * behaves as the base seek bar and can be inflated from XML.
 */
package com.dorromex.zhsm.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar

class MySeekBar : AppCompatSeekBar {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
