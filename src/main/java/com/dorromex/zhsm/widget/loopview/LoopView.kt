/*
 * WheelView with looping forced on, so indexes wrap at both ends. setListener wraps an
 * OnItemSelectedListener in an OnWheelViewListener that forwards only the index and drops the item
 * string.
 */
package com.dorromex.zhsm.widget.loopview

import android.content.Context
import android.util.AttributeSet
import com.dorromex.zhsm.widget.WheelView

/*
 * 循环滚轮（闹钟的时、分）
 */
open class LoopView : WheelView {

    override val looping: Boolean
        get() = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setCurrentPosition(position: Int) {
        setSeletion(position)
    }

    fun setListener(listener: OnItemSelectedListener) {
        onWheelViewListener = object : OnWheelViewListener() {
            override fun onSelected(selectedIndex: Int, item: String?) {
                listener.onItemSelected(selectedIndex)
            }
        }
    }
}
