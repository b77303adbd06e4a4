/*
 * Lets the user pick one of four labelled durations on a WheelView and keeps the chosen label in
 * time. onCreate fills the wheel, selects index 1 and attaches a listener that updates time.
 * onStart then moves the selection and time to match MyApp.instance.user_2.awaken, which overrides
 * that default each time the dialog is shown. setSubmitClick attaches the caller's action, which
 * can read time.
 */
package com.dorromex.zhsm.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.widget.WheelView
import kotlinx.android.synthetic.main.ring_time_dialog_layout.*

class RingTimeDialog: Dialog {
    // The order must match the mapping in onStart: awaken values 0, 15, 30 and 45 select indexes 0
    // to 3.
    var times=arrayListOf("禁用","15分钟","30分钟","45分钟")
    // Replaced in onStart before the user sees the dialog.
    var time = "30分钟"
    constructor(context: Context): super(context)
    constructor(context: Context, themeResId:Int): super(context, themeResId)
    override fun onStart() {
        super.onStart()
        val window = window!!
        val params = window.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = params
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        var pos = 0
        val awaken = MyApp.instance.user_2.awaken
        when(awaken.toDouble().toInt()){
            0->pos=0
            15->pos=1
            30->pos=2
            45->pos=3
        }
        timelist.setSeletion(pos)
        // Uses the same mapping as pos. Unmatched values fall to the first label, which agrees
        // with pos 0.
        time = when(awaken.toDouble().toInt()){
            0->"禁用"
            15->"15分钟"
            30->"30分钟"
            45->"45分钟"
            else->"禁用"
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ring_time_dialog_layout)
        close.setOnClickListener { dismiss() }
        timelist.setOffset(2)
        timelist.items = times
        // This default is overwritten by the awaken-based selection in onStart.
        timelist.setSeletion(1)
        timelist.onWheelViewListener = object : WheelView.OnWheelViewListener() {
            override fun onSelected(selectedIndex: Int, item: String?) {
                super.onSelected(selectedIndex, item)
                // time tracks whatever label the wheel reports for the most recent selection.
                time = item!!
            }
        }
    }
    // submit3 keeps no dismiss of its own, so the caller's listener decides whether to close the
    // dialog after reading time.
    fun setSubmitClick(onClickListener: View.OnClickListener){
        submit3.setOnClickListener(onClickListener)
    }
}
