/*
 * A subclass of LoopView that adds only the code and XML constructors.
 */
package com.dorromex.zhsm.widget

import android.content.Context
import android.util.AttributeSet
import com.dorromex.zhsm.widget.loopview.LoopView

/*
 * 闹钟列表里的循环滚轮
 */
class CircleWheel : LoopView {

    /**
     * For creating the wheel from code.
     */
    constructor(context: Context) : super(context)

    /**
     * For inflation from a layout with attributes.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
