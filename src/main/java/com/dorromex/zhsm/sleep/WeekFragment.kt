/*
 * Shows a paged weekly sleep report. Each page index is posted to the server, and the reply fills
 * text labels, four circular gauges and three weekly chart views. Horizontal swipes reported by
 * the week chart step the page back or forward, and each step triggers a new fetch. Touches arrive
 * through a listener that is built and registered in onActivityCreated and removed in onDestroy.
 * Lock overlays are hidden at setup, and on every resume they are shown or hidden again according
 * to the user's VIP flag.
 */
package com.dorromex.zhsm.sleep

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.alibaba.fastjson.JSON
import com.dorromex.zhsm.R
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.sleep.bean.WeekReport
import com.dorromex.zhsm.utils.GetMyInfoUtil
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.vip.VipChargeActivity
import com.dorromex.zhsm.widget.CircleProgress
import com.dorromex.zhsm.widget.GetUpTimeView
import com.dorromex.zhsm.widget.SleepTimeView
import com.dorromex.zhsm.widget.WeekOfAnalysis
import com.rxjava.rxlife.life

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_week.*

import rxhttp.RxHttp

class WeekFragment : Fragment() {
    var ishuadong = false
    /**
     * Set in onActivityCreated; onDestroy dereferences it with !!, so it must be assigned before
     * the fragment is destroyed.
     */
    var myOnTouchListener: SleepReportActivity.MyOnTouchListener? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_week, container, false)
    }

    var gestureDetector: GestureDetector? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Replays each touch the activity hands to this listener into the week chart, which turns
        // horizontal swipes into the left/right callbacks registered below.
        myOnTouchListener = object : SleepReportActivity.MyOnTouchListener() {
            override fun onTouch(ev: MotionEvent): Boolean {
                weekof.dispatchTouchEvent(ev)
                return false
            }
        }
        weekof.regest(myOnTouchListener!!)
        // The chart's left callback moves to the previous page and its right callback to the next
        // page; each one refetches.
        weekof.setWeekOfListener(object : WeekOfAnalysis.WeekOfAnalsisScorllLeftRightListener {
            override fun left() {
                previousPage()
            }

            override fun right() {
                nextPage()
            }


        })
        // The ids are looked up through requireActivity(), so the frames must be reachable from
        // the activity's view hierarchy. Each starts hidden, and a tap on its first child opens
        // the VIP charge screen.
        locks = arrayListOf(R.id.lock1, R.id.lock2, R.id.lock3, R.id.lock4, R.id.lock5)
        if (locks.size > 0) {
            for (i in locks.indices) {
                val findViewById = requireActivity().findViewById<FrameLayout>(locks[i])
                findViewById.visibility = View.GONE
                findViewById.getChildAt(0).setOnClickListener { v -> startActivity(Intent(context, VipChargeActivity::class.java)) }
            }
        }
        // Initial load uses page 0.
        getweekinfo()
        // Returning true consumes every touch on this overlay, so views beneath it receive none.
        // The empty click listener only makes the overlay clickable.
        requireView().findViewById<FrameLayout>(R.id.aboveview).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val action = event.action
                // The overlay swallows every touch
                return true
            }
        })
        requireView().findViewById<FrameLayout>(R.id.aboveview).setOnClickListener {}
    }

    /**
     * Page is never decremented below 0; a left swipe on page 0 only logs.
     */
    fun previousPage() { //左滑，上一页
        Log.e("--", "left")
        if (page > 0) {
            page--
            getweekinfo()
        }
    }

    /**
     * No upper bound is checked, so what an out-of-range page shows depends entirely on the
     * server's reply.
     */
    fun nextPage() { //右滑，下一页
        page++
        getweekinfo()
        Log.e("--", "right")
    }

    /**
     * The VIP check is repeated on every resume, so the lock overlays follow the latest profile
     * state.
     */
    override fun onResume() {
        super.onResume()
        getmyinfo()
    }

    fun getmyinfo() {
        // The UI work is posted with runOnUiThread and skipped when the fragment's view is gone.
        // isvip!! throws if the flag is null. A value of 0 shows every lock and makes the whole
        // frame open the charge screen; any other value hides them.
        GetMyInfoUtil().getinfo { info: MyInfo ->
            if (info.isvip!!.toInt() == 0) {
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    if (locks.size > 0) {
                        for (i in locks.indices) {
                            val findViewById = requireActivity().findViewById<FrameLayout>(locks[i])
                            findViewById.visibility = View.VISIBLE
                            findViewById.setOnClickListener { v -> startActivity(Intent(context, VipChargeActivity::class.java)) }
                        }
                    }
                }
            } else {
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    if (locks.size > 0) {
                        for (i in locks.indices) {
                            val findViewById = requireActivity().findViewById<FrameLayout>(locks[i])
                            findViewById.visibility = View.GONE
                            findViewById.setOnClickListener { v -> startActivity(Intent(context, VipChargeActivity::class.java)) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty until onActivityCreated fills it, so a profile reply that arrives earlier changes
     * nothing.
     */
    var locks: ArrayList<Int> = ArrayList()
    /**
     * Zero-based page index sent to the server; only previousPage and nextPage change it.
     */
    var page = 0
    /**
     * Despite its name, this list holds each day's sleep_grade as an integer string, such as
     * "85.0" becoming "85". Both lists are cleared and rebuilt on every successful fetch.
     */
    var starttimes: ArrayList<String> = ArrayList()
    var getuptimes: ArrayList<String> = ArrayList()
    fun getweekinfo() {
        Log.e("--", page.toString())
        // Results are observed on the main thread, and life(this) ties the subscription to this
        // fragment. The error handler is empty, so a failed request leaves the previous week's
        // contents on screen.
        RxHttp.postForm("api/User/week_sleep_report")
            .add("page", page)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({ bean ->
                Log.e("--", JSON.toJSONString(bean))
                // The generic data payload is serialized back to JSON and then parsed as
                // WeekReport to get typed fields.
                val data = JSON.parseObject(JSON.toJSONString(bean.data), WeekReport::class.java)
                requireView().findViewById<TextView>(R.id.starttime).setText(data.week_start + "-" + data.week_end)
                requireView().findViewById<TextView>(R.id.avg_time).setText(data.avg_sleep_time)
                if (data.is_sleep_add.toDouble().toInt() == 1) requireView().findViewById<TextView>(R.id.bszzz).setText("比上周增长" + data.week_sleep_percentage)
                if (data.is_sleep_add.toDouble().toInt() == 2) requireView().findViewById<TextView>(R.id.bszzz).setText("比上周减少" + data.week_sleep_percentage)
                if (data.is_deep_sleep_add.toDouble().toInt() == 1) requireView().findViewById<TextView>(R.id.bszzz1).setText("比上周增长" + data.weekDeepSleepPercentage)
                if (data.is_deep_sleep_add.toDouble().toInt() == 2) requireView().findViewById<TextView>(R.id.bszzz1).setText("比上周减少" + data.weekDeepSleepPercentage)
                requireView().findViewById<TextView>(R.id.this_week_time_hint).setText(data.this_week_sleep_time)
                requireView().findViewById<TextView>(R.id.last_week_time_hint).setText(data.last_week_sleep_time)
                requireView().findViewById<TextView>(R.id.this_week_deep_hint).setText(data.this_week_deep_sleep_time)
                requireView().findViewById<TextView>(R.id.last_week_deep_hint).setText(data.last_week_deep_sleep_time)

                // The second argument is the week's maximum divided by 0.75. For example, a
                // maximum of 42 becomes 56, so the largest value equals three quarters of what is
                // passed.
                requireView().findViewById<CircleProgress>(R.id.this_week_sleep).setpro(data.thisWeekSleepTime.toFloat(), (data.weekSleepTimeMax.toFloat() / 0.75).toFloat())
                requireView().findViewById<CircleProgress>(R.id.last_week_sleep).setpro(data.lastWeekSleepTime.toFloat(), (data.weekSleepTimeMax.toFloat() / 0.75).toFloat())
                requireView().findViewById<CircleProgress>(R.id.this_week_circle).setpro(data.thisWeekDeepSleepTime.toFloat(), (data.weekDeepSleepTimeMax.toFloat() / 0.75).toFloat())
                requireView().findViewById<CircleProgress>(R.id.last_week_circle).setpro(data.lastWeekDeepSleepTime.toFloat(), (data.weekDeepSleepTimeMax.toFloat() / 0.75).toFloat())

                val weeks = ArrayList<String>()
                val dates = ArrayList<String>()
                val times = ArrayList<String>()
                starttimes.clear()
                getuptimes.clear()
                // Builds parallel per-day lists, so index i in every list refers to the same day.
                for (d in data.week_period) {
                    weeks.add(d.week_day)
                    dates.add(d.sleep_time)
                    // "7小时30分" becomes "7.30". That string joins hours and minutes; it is not
                    // decimal hours.
                    times.add(d.sleep_length_time.replace("小时", ".").replace("分", ""))
                    starttimes.add(d.sleep_grade.toDouble().toInt().toString() + "")
                    getuptimes.add(d.wake_up_time)
                }
                // All three charts get the same weeks and dates and differ only in their third
                // series.
                requireView().findViewById<WeekOfAnalysis>(R.id.weekof).setWeeks1(weeks)
                requireView().findViewById<WeekOfAnalysis>(R.id.weekof).setDates1(dates)
                requireView().findViewById<WeekOfAnalysis>(R.id.weekof).setTimes1(times)


                requireView().findViewById<SleepTimeView>(R.id.sleepview).setWeeks1(weeks)
                requireView().findViewById<SleepTimeView>(R.id.sleepview).setDates1(dates)
                requireView().findViewById<SleepTimeView>(R.id.sleepview).setTimes1(starttimes)


                requireView().findViewById<GetUpTimeView>(R.id.getupview).setWeeks1(weeks)
                requireView().findViewById<GetUpTimeView>(R.id.getupview).setDates1(dates)
                requireView().findViewById<GetUpTimeView>(R.id.getupview).setTimes1(getuptimes)

            }) { }

    }

    /**
     * Throws if the activity is null or is not a SleepReportActivity, or if onActivityCreated
     * never assigned the listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activity as SleepReportActivity?)!!.unregisterMyOnTouchListener(
            myOnTouchListener!!
        )
    }
}
