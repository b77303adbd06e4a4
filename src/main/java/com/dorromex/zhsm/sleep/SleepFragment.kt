/*
 * Sleep screen around a ViewPager2 of alarm cards loaded from the server on every onResume.
 * AlarmAdapter callbacks add a local card, change a card's time or bedtime mood, or start sleep.
 * Saved cards are sent to the server right away, and a card without an id is saved first. Starting
 * sleep works out the next wake time, builds a sleep record in the shared preferences, starts
 * BackGroundService, may schedule a ring broadcast and opens LockActivity. hourRef and secondRef
 * hold the time of the card in view for the light-wake hint, which the page, time-change and
 * "setawaken" events update through user-info callbacks.
 */
package com.dorromex.zhsm.sleep

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.BaseFragment
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.RingTimeDialog
import com.dorromex.zhsm.dialog.XinQingDialog
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.play.BackGroundService
import com.dorromex.zhsm.sleep.adapter.AlarmAdapter
import com.dorromex.zhsm.sleep.bean.Alarm
import com.dorromex.zhsm.utils.GetMyInfoUtil
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.widget.WheelView
import com.rxjava.rxlife.life
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference
import rxhttp.RxHttp

//睡眠
class SleepFragment : BaseFragment() {
    /**
     * Last mood chosen in the mood dialog, which is used as sleep_mood in the next sleep record;
     * empty means 0.
     */
    var mood: String? = ""
    /**
     * Collects the dream length in milliseconds of each full cycle that a sleep start generates.
     */
    var mills: MutableList<Long> = ArrayList()
    var ringTimeDialog: RingTimeDialog? = null
    var xinQingDialog: XinQingDialog? = null
    var alarmAdapter: AlarmAdapter? = null
    var onPageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sleep, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // 当前闹钟的时、分
        val hourRef = AtomicReference<String?>()
        // Holds the card's minute string, as set from clock_minute.
        val secondRef = AtomicReference<String?>()
        ringTimeDialog = RingTimeDialog(requireContext())
        xinQingDialog = XinQingDialog(requireContext())
        alarmAdapter = AlarmAdapter(requireContext())
        val pager = requireView().findViewById<ViewPager2>(R.id.alarmpager)
        pager.adapter = alarmAdapter

        // 添加闹钟卡片
        alarmAdapter!!.setAddalarmListener(object : AlarmAdapter.AddAlarmListener {
            override fun add() {
                // A new card starts at 07:00 with an empty id, so it stays local until it is
                // saved, and the pager moves to it.
                val alarm = Alarm()
                alarm.clock_hour = "07"
                alarm.clock_minute = "00"
                alarmAdapter!!.list.add(alarm)
                alarmAdapter!!.notifyDataSetChanged()
                pager.currentItem = alarmAdapter!!.list.size - 1
            }
        })
        // 添加闹钟 / 开启睡眠
        alarmAdapter!!.setStartsleepListener(object : AlarmAdapter.StartSleepListener {
            override fun start(position: Int, hour: String, second: String, type: Int) {
                val alarm = alarmAdapter!!.list[position]
                // A card with no id is only saved, with reload, so it comes back with its server
                // id; sleep starts on the next press.
                if (alarm.id.isEmpty()) {
                    saveAlarm(alarm, true)
                    return
                }
                mood = alarm.sleep_mood
                val calendar = Calendar.getInstance()
                // The hour and minute are taken as GMT+8 whatever the device zone is.
                calendar.timeZone = TimeZone.getTimeZone("GMT+8")
                calendar.set(Calendar.HOUR_OF_DAY, alarm.clock_hour.toInt())
                calendar.set(Calendar.MINUTE, alarm.clock_minute.toInt())
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                // If today's alarm time has passed, tomorrow's is used; for example, at 23:00 an
                // 07:00 alarm rings the next morning about 8 hours later.
                if (System.currentTimeMillis() > calendar.timeInMillis) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                }
                val wake = calendar.timeInMillis
                // The sleep length is the time from now until wake-up; the interval starts at 0
                // and is filled in by the generator.
                SleepStartSchedulesRing(this@SleepFragment, AtomicReference<Long?>(0L), alarm.clock_hour, alarm.clock_minute)
                    .invoke(wake - System.currentTimeMillis(), wake)
                val bundle = Bundle()
                bundle.putString("hour", alarm.clock_hour)
                bundle.putString("minute", alarm.clock_minute)
                // The light-wake minutes from the cached user go to the lock screen together with
                // the alarm time.
                bundle.putString("awaken", MyApp.instance.user_2.awaken)
                startActivity(Intent(requireContext(), LockActivity::class.java).putExtras(bundle))
            }
        })
        // 睡前心情
        alarmAdapter!!.setShowXinQingListener(object : AlarmAdapter.ShowXinQingListener {
            override fun show(id: String) {
                xinQingDialog!!.show()
                // The submit handler is set again on each show, so it applies the mood to the card
                // id given this time.
                xinQingDialog!!.setSubmitClick {
                    mood = xinQingDialog!!.mood
                    xinQingDialog!!.dismiss()
                    for (alarm in alarmAdapter!!.list) {
                        // Cards are matched by id, so every unsaved card, whose id is empty, gets
                        // the mood in memory only; the mood goes to the server when such a card is
                        // saved.
                        if (alarm.id == id) {
                            alarm.sleep_mood = mood!!
                            if (id.isNotEmpty()) {
                                saveAlarm(alarm, false)
                            }
                        }
                    }
                    alarmAdapter!!.notifyDataSetChanged()
                }
            }
        })
        // 调节时、分
        alarmAdapter!!.setHourSecondListener(object : AlarmAdapter.HourSecondListener {
            // Updates the card at position in place and saves it only if it already has a server
            // id. It then records the time for later hint refreshes and redraws the hint from the
            // fresh user info; both branches make the same call.
            override fun set(id: String, hour: String, second: String, type: Int, position: Int) {
                val alarm = alarmAdapter!!.list[position]
                alarm.clock_hour = hour
                alarm.clock_minute = second
                alarmAdapter!!.notifyItemChanged(position)
                if (id.isNotEmpty()) {
                    saveAlarm(alarm, false)
                }
                hourRef.set(hour)
                secondRef.set(second)
                if (type == 1) {
                    GetMyInfoUtil().getinfo(AwakenHintShown(this@SleepFragment, hour, second))
                } else {
                    GetMyInfoUtil().getinfo(AwakenHintShown(this@SleepFragment, hour, second))
                }
            }
        })
        // 切换闹钟
        onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Positions at or past the list size have no alarm, so the hint is left as it is.
                if (position < alarmAdapter!!.list.size) {
                    hourRef.set(alarmAdapter!!.list[position].clock_hour)
                    secondRef.set(alarmAdapter!!.list[position].clock_minute)
                    GetMyInfoUtil().getinfo(CurrentAwakenHintShown(this@SleepFragment, hourRef, secondRef))
                }
            }
        }
        pager.registerOnPageChangeCallback(onPageChangeCallback!!)
        // 我的页修改了轻唤醒
        LiveEventBus.get<Int>("setawaken").observe(viewLifecycleOwner, Observer {
            // Skipped until some card's time is known, because CurrentAwakenHintShown dereferences
            // both refs.
            if (hourRef.get() != null) {
                GetMyInfoUtil().getinfo(CurrentAwakenHintShown(this, hourRef, secondRef))
            }
        })
        // 轻唤醒时间
        requireView().findViewById<TextView>(R.id.awakenhint).setOnClickListener {
            ringTimeDialog!!.show()
            // The wheel is preset from the light-wake value on the server once the info arrives.
            GetMyInfoUtil().getinfo(AwakenWheelSet(this))
            ringTimeDialog!!.setSubmitClick {
                // The chosen label is turned into minutes, and any label not in the mapping sends
                // "0".
                val time = when (ringTimeDialog!!.time) {
                    "15分钟" -> "15"
                    "30分钟" -> "30"
                    "45分钟" -> "45"
                    else -> "0"
                }
                editAwaken(time)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading in onResume brings back cards changed elsewhere, and it also replaces unsaved
        // local cards with the server list.
        getAlarms()
    }

    fun getAlarms() {
        RxHttp.postForm("api/User_sleep/alarm_clock_list")
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                // The view check drops a response that arrives after the fragment's view is gone,
                // because the lines below need requireView().
                if (it.status == 1 && view != null) {
                    val alarms = JSON.parseArray(JSON.toJSONString(it.data), Alarm::class.java)
                    alarmAdapter!!.clear()
                    alarmAdapter!!.add(ArrayList(alarms))
                    alarmAdapter!!.notifyDataSetChanged()
                    // The page callback is called directly so that the hint follows whatever card
                    // now sits at the current index after the reload.
                    onPageChangeCallback!!.onPageSelected(requireView().findViewById<ViewPager2>(R.id.alarmpager).currentItem)
                }
            }, {
            })
    }

    /**
     * Sends the card's fields with its id, which is empty for a new card. With reload set, a
     * success fetches the whole list again so the card gets its server state.
     */
    fun saveAlarm(alarm: Alarm, reload: Boolean) {
        RxHttp.postForm("api/User_sleep/save_alarm_clock")
            .add("id", alarm.id)
            .add("clock_hour", alarm.clock_hour)
            .add("clock_minute", alarm.clock_minute)
            .add("sleep_mood", alarm.sleep_mood)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1 && reload) {
                    getAlarms()
                }
            }, {
            })
    }

    fun editAwaken(time: String) {
        RxHttp.postForm("api/User_sleep/save_clock_setting")
            .add("awaken", time)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1) {
                    ringTimeDialog!!.dismiss()
                    // Broadcasts the new minutes; the "setawaken" observer above then redraws the
                    // hint for the card in view.
                    LiveEventBus.get<Int>("setawaken").post(time.toInt())
                }
            }, {
            })
    }

    // 轻唤醒区间 "HH:MM-HH:MM"（闹钟前 awaken 分钟）
    fun setAwaken(hour: String, minute: String, awaken: String) {
        // Non-numeric or empty awaken counts as 0. The start time wraps past midnight: for 07:00
        // with 30 it is (420−30+1440)%1440=390, giving "06:30-07:00", and for 00:10 with 15 it is
        // 1435, giving "23:55-00:10".
        val time = awaken.toDoubleOrNull()?.toInt() ?: 0
        val end = hour.toInt() * 60 + minute.toInt()
        val start = (end - time + 24 * 60) % (24 * 60)
        view?.findViewById<TextView>(R.id.awakenhint)?.text =
            if (time == 0) "$hour:$minute" else String.format("%02d:%02d-%s:%s", start / 60, start % 60, hour, minute)
    }

    /**
     * Builds and stores the sleep record for one night and arms the wake-up. wakeTime minus
     * sleepLength is the start in milliseconds; the span is split into a falling-asleep period and
     * then cycles of 20 to 60 minutes with random deep, light and dream shares. alarmTimeInterval
     * ends up as how long before wakeTime the ring fires. The record goes into the preferences as
     * SleepDic and SleepDataList, then BackGroundService is started with the hour and minute.
     */
    internal class SleepStartSchedulesRing(
        private val fragment: SleepFragment,
        private val alarmTimeInterval: AtomicReference<Long?>,
        private val hour: String,
        private val minute: String
    ) : (Long, Long) -> Unit {
        //保存睡眠数据
        override fun invoke(sleepLength: Long, wakeTime: Long) {
            // The start of sleep, in milliseconds, is stored before the record is built, and the
            // record reads it back below.
            Config.editor!!.putLong("PreSleepTime", wakeTime - sleepLength)
            Config.editor!!.commit()

            val SleepDic = HashMap<String, Any>()
            // Server values are strings parsed through Double so that "1.0" also works; times in
            // the record are in seconds.
            SleepDic["is_awake"] = (MyApp.instance.user_2.isawake.toDouble()).toLong()
            SleepDic["start_sleep_time"] = (wakeTime - sleepLength) / 1000
            SleepDic["wake_up_time"] = (wakeTime / 1000)
            SleepDic["awaken"] = (MyApp.instance.user_2.awaken.toDouble()).toLong()
            SleepDic["sleep_mood"] =
                if (fragment.mood.isNullOrEmpty()) 0L else fragment.mood!!.toDouble().toLong()

            val SleepDataList = ArrayList<JSONObject>()
            var startTime = sleepLength
            val p_sleep = Config.sharedpreference!!.getLong("PreSleepTime", 0)
            val temp = p_sleep.minus(wakeTime - sleepLength)
            val periodTime: Long
            // A stored start more than one minute later than this start makes that gap the first,
            // awake period; otherwise the first period is a random 3 to 18 minutes.
            if (temp > 60 * 1000) {
                periodTime = temp
                val dict = HashMap<String, Any>()
                dict["period_time"] = periodTime / 1000
                dict["wake_up_time"] = periodTime / 1000
                dict["deep_sleep_time"] = 0L
                dict["light_sleep_time"] = 0L
                dict["dream_time"] = 0L
                SleepDataList.add(JSON.toJSON(dict) as JSONObject)
                startTime -= periodTime
            } else {
                periodTime = ((3..18).random() * 60 * 1000).toLong()
                val dict = HashMap<String, Any>()
                dict["period_time"] = periodTime / 1000
                dict["wake_up_time"] = periodTime / 1000
                dict["deep_sleep_time"] = 0L
                dict["light_sleep_time"] = 0L
                dict["dream_time"] = 0L
                SleepDataList.add(JSON.toJSON(dict) as JSONObject)
                startTime -= periodTime
            }

            // Each pass draws a cycle of 20 to 60 minutes. A full cycle is split into about 47–55%
            // and 15–30% shares with the rest as dream, while the last, shorter piece is handled
            // in the branch that follows.
            while (startTime > 0) {
                val temp = (20..60).random() * 60 * 1000
                val temp2 = startTime - temp

                // The remaining time is shorter than the drawn cycle, so this entry covers only
                // what is left, and the shares are still computed from the full cycle.
                if (temp2 < 0) {
                    val deep_sleep = temp * (47..55).random() / 100
                    val light_sleep = temp * (15..30).random() / 100

                    val dict = HashMap<String, Any?>()
                    dict["period_time"] = startTime / 1000
                    dict["wake_up_time"] = 0L

                    if (startTime - deep_sleep < 0) {
                        dict["light_sleep_time"] = startTime / 1000
                        dict["deep_sleep_time"] = 0L
                        dict["dream_time"] = 0L

                    } else {
                        dict["light_sleep_time"] = (deep_sleep / 1000).toLong()
                        if (startTime - light_sleep - deep_sleep < 0) {
                            dict["deep_sleep_time"] = (startTime - deep_sleep) / 1000
                            dict["dream_time"] = 0L
                        } else {
                            dict["deep_sleep_time"] = (light_sleep / 1000).toLong()
                            // The time left over in the final piece after both shares becomes the
                            // ring offset. For example, with 40 minutes left and a 50-minute draw
                            // using 50% and 20%, 40−10−25 = 5 minutes, so the ring fires 5 minutes
                            // before wake-up.
                            alarmTimeInterval.set(startTime - light_sleep - deep_sleep)
                            dict["dream_time"] = alarmTimeInterval.get()!! / 1000
                        }

                    }
                    SleepDataList.add(JSON.toJSON(dict) as JSONObject)
                } else {
                    val deep_sleep = temp * (47..55).random() / 100
                    val light_sleep = temp * (15..30).random() / 100
                    val dream = temp - (deep_sleep + light_sleep)
                    // A cycle that exactly fills the remaining time adds no entry, and the loop
                    // then ends with startTime at 0.
                    if (startTime - temp > 0) {
                        val dict = HashMap<String, Long>()
                        dict["period_time"] = (temp / 1000).toLong()
                        dict["wake_up_time"] = 0L
                        dict["deep_sleep_time"] = (light_sleep / 1000).toLong()
                        dict["light_sleep_time"] = (deep_sleep / 1000).toLong()
                        dict["dream_time"] = (dream / 1000).toLong()
                        SleepDataList.add(JSON.toJSON(dict) as JSONObject)
                        fragment.mills.add(dream.toLong())
                    }
                }
                startTime = temp2
            }

            val SleepDataLists = JSON.toJSON(SleepDataList)
            // If no offset was set, alarmTimeInterval is still 0, so alarm_clock_time equals the
            // wake time in seconds.
            SleepDic["alarm_clock_time"] = (wakeTime - alarmTimeInterval.get()!!) / 1000
            Config.editor!!.putString("SleepDic", JSON.toJSON(SleepDic).toString())
            Config.editor!!.putString("SleepDataList", SleepDataLists.toString())
            Config.editor!!.commit()

            //停止睡眠监控
            LiveEventBus.get<Boolean>("StopMonitor").post(false)

            //启动BackGroundService
            fragment.context!!.startService(
                Intent(
                    fragment.context,
                    BackGroundService::class.java
                ).putExtra("set", true).putExtra("h", hour).putExtra("m", minute)
            )

            // The ring broadcast is scheduled only when the offset is more than one minute.
            if (alarmTimeInterval.get()!! > 60 * 1000) {
                val alarmIntent = Intent(fragment.activity, RingReceiver::class.java)
                alarmIntent.putExtra("type", "ring")
                // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a new
                // sleep start replaces an earlier pending ring rather than adding another.
                val pi = PendingIntent.getBroadcast(fragment.context, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On API 23 and later setExactAndAllowWhileIdle also fires in Doze, and on
                    // 19–22 setExact keeps the exact time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //API 23以上的版本为精准唤醒
                        MyApp.alarmManager!!.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            wakeTime - alarmTimeInterval.get()!!,
                            pi
                        )
                    } else {
                        MyApp.alarmManager!!.setExact(
                            AlarmManager.RTC_WAKEUP,
                            wakeTime - alarmTimeInterval.get()!!,
                            pi
                        )
                    }
                } else MyApp.alarmManager!!.set(
                    AlarmManager.RTC_WAKEUP,
                    wakeTime - alarmTimeInterval.get()!!,
                    pi
                )
            }
        }
    }

    /**
     * Shows the hint for a fixed hour and minute with the awaken value that was just fetched, on
     * the UI thread; if the fragment is no longer attached, activity is null and nothing happens.
     */
    internal class AwakenHintShown(
        private val fragment: SleepFragment,
        private val h: String,
        private val s: String
    ) : (MyInfo) -> Unit {
        override fun invoke(it: MyInfo) {
            fragment.activity?.runOnUiThread {
                fragment.setAwaken(h, s, it.awaken)
            }
        }
    }

    /**
     * Reads the refs only when the info arrives, so the hint uses the card selected last, not the
     * one selected when the request began.
     */
    internal class CurrentAwakenHintShown(
        private val fragment: SleepFragment,
        private val hour: AtomicReference<String?>,
        private val second: AtomicReference<String?>
    ) : (MyInfo) -> Unit {
        override fun invoke(it: MyInfo) {
            fragment.activity?.runOnUiThread {
                fragment.setAwaken(hour.get()!!, second.get()!!, it.awaken)
            }
        }

    }

    /**
     * Sets wheel rows 0 to 3 for 0, 15, 30 and 45 minutes; any other value leaves the wheel where
     * it was.
     */
    internal class AwakenWheelSet(
        private val fragment: SleepFragment
    ) : (MyInfo) -> Unit {
        override fun invoke(it: MyInfo) {
            fragment.activity?.runOnUiThread {
                when (it.awaken.toDouble().toInt()) {
                    0 -> fragment.ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).setSeletion(0)
                    15 -> fragment.ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).setSeletion(1)
                    30 -> fragment.ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).setSeletion(2)
                    45 -> fragment.ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).setSeletion(3)
                }
            }
        }

    }
}
