/*
 * Lets the user pick a birth date on three wheels for year, month and day, shown full width at the
 * bottom of the screen. onCreate fills the wheels and wires listeners that keep the picks in year,
 * yy, ym and yd, and the month listener rebuilds the day list for the chosen year and month.
 * onStart then moves the wheels to today. The caller reads the fields from the listener given to
 * setSubmitClick, which it must call after show().
 */
package com.dorromex.zhsm.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorromex.zhsm.R
import com.dorromex.zhsm.widget.WheelView2
import java.util.ArrayList
import java.util.Calendar

class BirthDialog : Dialog {
    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)
    /**
     * Filled in onCreate with every year from 1960 to the current year, oldest first, so the last
     * index is the current year.
     */
    var years = ArrayList<String>()
    var months = arrayListOf("一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月")
    var days = ArrayList<String>()

    /**
     * Used by the month listener to size the day list; only the year wheel changes it.
     */
    var year = "1991"
    /**
     * The initial value 1 only sets the first day selection in onCreate, before onStart moves the
     * wheel.
     */
    var lastindex = 1
    var yy = "1991"
    var ym = "02"
    var yd = "02"

    override fun onStart() {
        super.onStart()
        val dialogWindow = window!!
        val lp = dialogWindow.attributes        // 获取对话框当前的参数值
        lp.gravity = Gravity.BOTTOM
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT    //宽高可设置具体大小
        dialogWindow.attributes = lp
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Selecting years.size - 1, the 0-based calendar month and the day minus 1 puts the wheels
        // on today. yy, ym and yd are set to match, with ym as a number string here, while the
        // month listener stores the month name.
        val instance = Calendar.getInstance()
        findViewById<WheelView2>(R.id.wyear)!!.setSeletion(years.size - 1)
        findViewById<WheelView2>(R.id.wmonth)!!.setSeletion(instance.get(Calendar.MONTH))
        findViewById<WheelView2>(R.id.wday)!!.setSeletion(instance.get(Calendar.DAY_OF_MONTH) - 1)
        yy = instance.get(Calendar.YEAR).toString()
        ym = (instance.get(Calendar.MONTH) + 1).toString()
        yd = instance.get(Calendar.DAY_OF_MONTH).toString()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.birth_dialog_layout)
        val now = Calendar.getInstance().get(Calendar.YEAR)


        for (i in 1960..now) {

            years.add("$i")
        }
        findViewById<WheelView2>(R.id.wyear)!!.setOffset(1)
        findViewById<WheelView2>(R.id.wyear)!!.setItems(years)
        findViewById<WheelView2>(R.id.wyear)!!.setSeletion(years.size - 1)

        findViewById<WheelView2>(R.id.wyear)!!.setOnWheelViewListener(object : WheelView2.OnWheelViewListener() {
            override fun onSelected(selectedIndex: Int, item: String?) {
                super.onSelected(selectedIndex, item)
                year = item.toString()
                yy = item!!
            }
        })
        //月
        findViewById<WheelView2>(R.id.wmonth)!!.setOffset(1)
        findViewById<WheelView2>(R.id.wmonth)!!.setItems(months)
        findViewById<WheelView2>(R.id.wmonth)!!.setSeletion(2)

        findViewById<WheelView2>(R.id.wmonth)!!.setOnWheelViewListener(object : WheelView2.OnWheelViewListener() {
            override fun onSelected(selectedIndex: Int, item: String?) {
                super.onSelected(selectedIndex, item)
                val days = ArrayList<String>()
                // Turns the month name back into 1..12 by its position in months; any other text
                // gives 0.
                val month = when (item.toString()) {
                    "一月" -> 1
                    "二月" -> 2
                    "三月" -> 3
                    "四月" -> 4
                    "五月" -> 5
                    "六月" -> 6
                    "七月" -> 7
                    "八月" -> 8
                    "九月" -> 9
                    "十月" -> 10
                    "十一月" -> 11
                    "十二月" -> 12
                    else -> 0
                }

                // clear() drops the current time fields so only year and month (0-based, hence
                // month - 1) decide the length. For year 1991 and 二月, month is 2, MONTH is 1 and
                // maxDay is 28, so days becomes 1..28.
                val c = Calendar.getInstance()
                c.clear()
                c.set(Calendar.YEAR, year.toInt())
                c.set(Calendar.MONTH, month - 1)

                val maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH)

                if (maxDay > 0)
                    for (i in 0 until maxDay) {
                        days.add((i + 1).toString())
                    }

                Log.e("--", "最大天数" + maxDay + " "  +days)

                findViewById<WheelView2>(R.id.wday)!!.setOffset(1)
                findViewById<WheelView2>(R.id.wday)!!.refresh(days)


                // The wheel is indexed from 0, the day from 1
                findViewById<WheelView2>(R.id.wday)!!.setSeletion(if (yd.toInt() <= maxDay) yd.toInt() - 1 else maxDay - 1)
                Log.e("--m", month.toString())
                ym = item!!


            }
        })

        //天数
        for (i in 0 until 31) {
            days.add("${i + 1}")
        }


        // Starts with 31 days until the month listener replaces the list with the real length.
        findViewById<WheelView2>(R.id.wday)!!.setOffset(1)
        findViewById<WheelView2>(R.id.wday)!!.setItems(days)
        findViewById<WheelView2>(R.id.wday)!!.setSeletion(lastindex)

        findViewById<WheelView2>(R.id.wday)!!.setOnWheelViewListener(object : WheelView2.OnWheelViewListener() {
            override fun onSelected(selectedIndex: Int, item: String?) {
                super.onSelected(selectedIndex, item)
                // The month listener reuses yd to keep the same day after a month change, clamped
                // to the new last day: day 31 moved to a 28-day month selects index 27.
                lastindex = selectedIndex
                yd = item!!
            }
        })

    }

    fun setSubmitClick(onClickListener: View.OnClickListener) {

        findViewById<TextView>(R.id.submit).setOnClickListener(onClickListener)
    }
}
