package com.dorromex.zhsm.sleep

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.play.BackGroundService
import java.util.concurrent.atomic.AtomicReference

internal class SleepFragmentOnActivityCreatedStartClosure2x1(
    private val fragment: SleepFragment,
    private val alarmTimeInterval: AtomicReference<Long?>,
    private val h: String,
    private val s: String
) : (Long, Long) -> Unit {
    //保存睡眠数据
    override fun invoke(time1: Long, time2: Long) {
        Config.editor!!.putLong("PreSleepTime", time2 - time1)
        Config.editor!!.commit()

        val SleepDic = HashMap<String, Any>()
        SleepDic["is_awake"] = (MyApp.instance.user_2.isawake.toDouble()).toLong()
        SleepDic["start_sleep_time"] = (time2 - time1) / 1000
        SleepDic["wake_up_time"] = (time2 / 1000)
        SleepDic["awaken"] = (MyApp.instance.user_2.awaken.toDouble()).toLong()
        SleepDic["sleep_mood"] =
            if (fragment.mood.isNullOrEmpty()) 0L else fragment.mood!!.toDouble().toLong()

        val SleepDataList = ArrayList<JSONObject>()
        var startTime = time1
        val p_sleep = Config.sharedpreference!!.getLong("PreSleepTime", 0)
        val temp = p_sleep.minus(time2 - time1)
        val periodTime: Long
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

        while (startTime > 0) {
            val temp = (20..60).random() * 60 * 1000
            val temp2 = startTime - temp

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
                        alarmTimeInterval.set(startTime - light_sleep - deep_sleep)
                        dict["dream_time"] = alarmTimeInterval.get()!! / 1000
                    }

                }
                SleepDataList.add(JSON.toJSON(dict) as JSONObject)
            } else {
                val deep_sleep = temp * (47..55).random() / 100
                val light_sleep = temp * (15..30).random() / 100
                val dream = temp - (deep_sleep + light_sleep)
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
        SleepDic["alarm_clock_time"] = (time2 - alarmTimeInterval.get()!!) / 1000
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
            ).putExtra("set", true).putExtra("h", h).putExtra("m", s)
        )

        if (alarmTimeInterval.get()!! > 60 * 1000) {
            val alarmIntent = Intent(fragment.activity, RingReceiver::class.java)
            alarmIntent.putExtra("type", "ring")
            val pi = PendingIntent.getBroadcast(fragment.context, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            if (Build.VERSION.SDK_INT >= 19) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //API 23以上的版本为精准唤醒
                    MyApp.alarmManager!!.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        time2 - alarmTimeInterval.get()!!,
                        pi
                    )
                } else {
                    MyApp.alarmManager!!.setExact(
                        AlarmManager.RTC_WAKEUP,
                        time2 - alarmTimeInterval.get()!!,
                        pi
                    )
                }
            } else MyApp.alarmManager!!.set(
                AlarmManager.RTC_WAKEUP,
                time2 - alarmTimeInterval.get()!!,
                pi
            )
        }
    }
}
