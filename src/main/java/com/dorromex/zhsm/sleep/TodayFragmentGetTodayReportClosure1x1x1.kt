package com.dorromex.zhsm.sleep

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.dorromex.zhsm.R
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.widget.SleepCartogramView

internal class TodayFragmentGetTodayReportClosure1x1x1(private val fragment: TodayFragment) : (MyInfo) -> Unit {
    override fun invoke(it: MyInfo) {
        // each entry is [start millis, end millis, color]
        val slist = java.util.ArrayList<Array<Long>>()
        var l = it.start_sleep_timestamp.toLong()
        val size = fragment.todayReport!!.sleep_analyse.size
        if (size > 0) {
            for (i in 0 until size) {
                val analyse = fragment.todayReport!!.sleep_analyse[i]
                val list = ArrayList<String>()
                list.add(analyse.wake_up_time)
                list.add(analyse.light_sleep_time)
                list.add(analyse.deep_sleep_time)
                list.add(analyse.dream_time)

                val list1 = arrayOf(
                    (l * 1000),
                    (list[0].toDouble().toInt() * 1000 + (l * 1000)),
                    Color.parseColor("#AB8C58").toLong()
                )
                val list2 = arrayOf(
                    ((l * 1000) + list[0].toDouble().toInt() * 1000),
                    ((l * 1000) + list[0].toDouble().toInt() * 1000 + list[1].toDouble()
                        .toInt() * 1000),
                    Color.parseColor("#5E6B9D").toLong()
                )
                val list3 = arrayOf(
                    ((l * 1000) + list[0].toDouble()
                        .toInt() * 1000 + list[1].toDouble().toInt() * 1000),
                    ((l * 1000) + list[0].toDouble()
                        .toInt() * 1000 + list[1].toDouble().toInt() * 1000 + list[2].toDouble()
                        .toInt() * 1000),
                    Color.parseColor("#009A78").toLong()
                )
                val list4 = arrayOf(
                    ((l * 1000) + list[0].toDouble()
                        .toInt() * 1000 + list[1].toDouble().toInt() * 1000 + list[2].toDouble()
                        .toInt() * 1000),
                    ((l * 1000) + list[0].toDouble()
                        .toInt() * 1000 + list[1].toDouble().toInt() * 1000 + list[2].toDouble()
                        .toInt() * 1000 + list[3].toDouble().toInt() * 1000),
                    Color.parseColor("#5E6B9D").toLong()
                )
                slist.add(list1)
                slist.add(list2)
                slist.add(list3)
                slist.add(list4)

                Log.e(
                    "--color", Color.parseColor("#AB8C58").toLong()
                        .toString() + " " + Color.parseColor("#5E6B9D")
                        .toLong() + " " + Color.parseColor("#009A78").toLong()
                )
                l += analyse.period_time.toDouble().toInt()//代表当前睡眠时间在今天中位置
            }
        }
        fragment.activity?.runOnUiThread {
            if (fragment.view == null) return@runOnUiThread
            val count = slist.size
            if (count > 0) {
                fragment.view!!.findViewById<ImageView>(R.id.nodata).visibility = View.INVISIBLE
                fragment.view!!.findViewById<SleepCartogramView>(R.id.sleepview1).visibility = View.VISIBLE
                fragment.view!!.findViewById<SleepCartogramView>(R.id.sleepview1)
                    .setValues(slist)
            } else {
                fragment.view!!.findViewById<ImageView>(R.id.nodata).visibility = View.VISIBLE
                fragment.view!!.findViewById<SleepCartogramView>(R.id.sleepview1).visibility =
                    View.INVISIBLE

            }
        }
    }

}
