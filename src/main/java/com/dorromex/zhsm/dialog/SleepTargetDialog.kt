/*
 * Lets the user pick a sleep target on two wheels, hours 00–23 and minutes 00–59, and keeps the
 * picked labels in hour and second. onCreate builds the label lists and registers the wheel
 * listeners. setHour and setMinuts load those lists into the wheels and set a start position.
 * onStart runs on each show and resets both picks and both wheels from the stored user values.
 */
package com.dorromex.zhsm.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.widget.WheelView

class SleepTargetDialog : Dialog {
    /**
     * Filled once in onCreate. An item's index equals its numeric value, so index 7 holds "07".
     */
    var hours: ArrayList<String> = ArrayList()
    var seconds: ArrayList<String> = ArrayList()
    /**
     * Holds the picked labels, such as "07". onStart and each wheel selection overwrite them.
     */
    var hour : String = ""
    var second : String = ""
    var hourindex: Int=8
    var minutsindex: Int=29

    constructor(context: Context) : super(context) {}

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {}

    override fun onStart() {
        super.onStart()

        val win = window
        val lay = win!!.attributes
        lay.gravity = Gravity.BOTTOM
        lay.width = ViewGroup.LayoutParams.MATCH_PARENT
        win.attributes = lay
        win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Reloading on every start discards any pick made before the dialog was last hidden.
        hour = MyApp.instance.user_2.sleep_hour
        second = MyApp.instance.user_2.sleep_minute

        // The stored target may be a decimal string, so it is parsed as a double before selecting the wheel index
        val hours= MyApp.instance.user_2.sleep_hour.toDouble().toInt()

        // These locals shadow the list fields of the same names, which stay untouched. Because
        // index equals value, a stored hour of "8" selects the item "08".
        val seconds= MyApp.instance.user_2.sleep_minute.toDouble().toInt()
        findViewById<WheelView>(R.id.whoure).setSeletion(hours)
        findViewById<WheelView>(R.id.wsecond).setSeletion(seconds)


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sleep_target_dialog_layout)

        // Single-digit values get a leading zero, so 5 becomes "05" while 12 stays "12".
        for (h in 0..23) {
            var t = h.toString()
            if (t.length == 1) {
                hours.add("0" + t)
            } else {
                hours.add(t.toInt().toString())
            }
        }

        for (h in 0..59) {
            var t = h.toString()
            if (t.length == 1) {
                seconds.add("0" + t)
            } else {
                seconds.add(t.toInt().toString())
            }
        }

        findViewById<WheelView>(R.id.whoure).setOnWheelViewListener(object : WheelView.OnWheelViewListener() {
            override fun onSelected(selectedIndex: Int, item: String?) {
                super.onSelected(selectedIndex, item)
                // The wheel passes the label, so hour holds a string such as "23" and not an
                // index.
                hour = item!!
            }
        })

        findViewById<WheelView>(R.id.wsecond).setOnWheelViewListener(object : WheelView.OnWheelViewListener() {
            override fun onSelected(selectedIndex: Int, item: String?) {
                super.onSelected(selectedIndex, item)
                second = item!!
            }
        })
    }

    fun setSubmitClick(onClickListener: View.OnClickListener) {
        findViewById<Button>(R.id.submit1).setOnClickListener(onClickListener)
    }

    /**
     * The items are set before the selection so that the index refers to the 24 hour labels. The
     * view must already be inflated.
     */
    fun setHour(hour : Int){
        findViewById<WheelView>(R.id.whoure).setTextSize(50f,30f)
        findViewById<WheelView>(R.id.whoure).setOffset(1) //前后个数显示
        findViewById<WheelView>(R.id.whoure).setItems(hours); //数据源
        findViewById<WheelView>(R.id.whoure).setSeletion(hour)
    }

    fun setMinuts(minuts : Int){
        findViewById<WheelView>(R.id.wsecond).setTextSize(50f,30f)
        findViewById<WheelView>(R.id.wsecond).setOffset(1) //前后个数显示
        findViewById<WheelView>(R.id.wsecond).setItems(seconds) //数据源
        findViewById<WheelView>(R.id.wsecond).setSeletion(minuts-1)
    }

}
