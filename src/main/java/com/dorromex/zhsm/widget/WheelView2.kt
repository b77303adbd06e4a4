/*
 * Subclass adding list-style accessors over WheelView: refresh replaces the items through
 * setItems, and the getters read seletion and the item at that index.
 */
package com.dorromex.zhsm.widget

import android.content.Context
import android.util.AttributeSet

/*
 * 生日、地区选择用的滚轮，与 WheelView 相同，可整体替换数据
 */
class WheelView2 : WheelView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun refresh(list: ArrayList<String>) {
        setItems(list)
    }

    fun getSeletedIndex(): Int {
        return seletion
    }

    fun getSeletedItem(): String {
        return items[seletion]
    }

    open class OnWheelViewListener : WheelView.OnWheelViewListener()
}
