/*
 * A subclass of WheelView that adds only the two standard view constructors.
 */
package com.dorromex.zhsm.widget

import android.content.Context
import android.util.AttributeSet

/*
 * 闹钟列表里的时、分滚轮
 */
class AlarmWheelView : WheelView {

    /**
     * Used when the view is created in code.
     */
    constructor(context: Context) : super(context)

    /**
     * Used when the view is inflated from layout XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
