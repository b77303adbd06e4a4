package com.dorromex.zhsm.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorromex.zhsm.R
import com.dorromex.zhsm.widget.WheelView2

// The city wheel. Cities come a page at a time (setCites); while the last page was not empty
// one more item follows the cities, and selecting it (index areas.size) makes the caller load
// the next page.
class AreaDialog : Dialog {
    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    var areas = ArrayList<String>()
    private var hasMore = true
    private var selection = 0
    private var wheel: WheelView2? = null
    private var itemsSet = false
    private var wheelListener: WheelView2.OnWheelViewListener? = null

    override fun onStart() {
        super.onStart()
        val dialogWindow = window!!
        val lp = dialogWindow.attributes
        lp.gravity = Gravity.BOTTOM
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialogWindow.attributes = lp
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.area_dialog_layout)
        wheel = findViewById(R.id.wcity)
        wheel!!.setOffset(1)
        if (areas.isNotEmpty()) showItems()
        if (wheelListener != null) wheel!!.setOnWheelViewListener(wheelListener!!)
    }

    // Appends a page of city names; previousCount is the number of cities loaded before it
    fun setCites(names: ArrayList<String?>, previousCount: Int) {
        for (name in names) {
            if (name != null) areas.add(name)
        }
        hasMore = names.isNotEmpty()
        selection = if (previousCount < areas.size) previousCount else areas.size - 1
        if (wheel != null) showItems()
        notifySelection()
    }

    fun setWheelListener(listener: WheelView2.OnWheelViewListener) {
        wheelListener = listener
        wheel?.setOnWheelViewListener(listener)
        notifySelection()
    }

    fun setSubmitClick(onClickListener: View.OnClickListener) {
        findViewById<TextView>(R.id.submit).setOnClickListener(onClickListener)
    }

    fun setPosition(position: Int) {
        selection = position
        wheel?.setSeletion(position)
    }

    private fun showItems() {
        val items = ArrayList<String>(areas)
        if (hasMore) items.add("加载更多")
        if (itemsSet) {
            wheel!!.refresh(items)
        } else {
            wheel!!.setItems(items)
            itemsSet = true
        }
        if (selection >= 0) wheel!!.setSeletion(selection)
    }

    // Tells the listener which city the dialog selected itself, so the caller's choice
    // matches the wheel without a scroll
    private fun notifySelection() {
        if (selection >= 0 && selection < areas.size) {
            wheelListener?.onSelected(selection, areas[selection])
        }
    }
}
