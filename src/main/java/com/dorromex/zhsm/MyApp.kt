/*
 * Sets up app-wide preference storage and the alarm service, and starts third-party SDKs only once
 * the stored agree_private flag is true. It also keeps the user record and the sleep-session
 * record in the "user", "SleepDic", "SleepDataList" and "PreSleepTime" preference keys. For a
 * sleep session, updateSleepData reads SleepDic, builds a randomized list of sleep periods, stores
 * it and may schedule RingReceiver broadcasts. uploadSleepData later cuts that list at the current
 * time and passes it to saveSleepReport, which posts to the server and clears the keys when the
 * server returns status 1. Every member dereferences Config.sharedpreference and Config.editor
 * with !!, so onCreate must have run first.
 */
package com.dorromex.zhsm

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.social.Social
import com.dorromex.social.config.PlatformType
import com.dorromex.social.entity.platform.CommPlatConfigBean
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.login.bean.UserInfo
import com.dorromex.zhsm.sleep.RingReceiver
import com.dorromex.zhsm.utils.InitHelpler
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.utils.ToastUtils
import com.umeng.commonsdk.UMConfigure
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import rxhttp.RxHttp

class MyApp : Application() {
    companion object {
        var myApp: MyApp? = null
        var alarmManager: AlarmManager? = null
        /**
         * Throws if read before onCreate has assigned myApp.
         */
        val instance: MyApp get() = myApp!!
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else so that code reached from the SDK setup below can already
        // use instance.
        myApp = this
        Config.sharedpreference =
            getSharedPreferences("user", Context.MODE_MULTI_PROCESS)
        // One shared editor is reused by every method here, and each write ends with a synchronous
        // commit().
        Config.editor = Config.sharedpreference!!.edit()
        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The SDK setup runs only when agree_private is already true at process start, so a
        // consent given during this run takes effect on the next launch.
        if (Config.sharedpreference!!.getBoolean("agree_private",false)) {
            Social.init(
                applicationContext,
                CommPlatConfigBean(
                    PlatformType.WEIXIN,
                    "YOUR_WECHAT_APP_ID"
                ),
                CommPlatConfigBean(
                    PlatformType.QQ,
                    "YOUR_QQ_APP_ID"
                )
            )
            InitHelpler.init()
            ToastUtils.init(this)
            LiveEventBus.config().autoClear(true)
            LiveEventBus.config().lifecycleObserverAlwaysActive(true)
            UMConfigure.init(applicationContext, "YOUR_UMENG_APP_KEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE,"")
            UMConfigure.setLogEnabled(false)
            Log.e("--是否同意隐私政策",Config.sharedpreference!!.getBoolean("agree_private",false).toString())
        } else {
            // Both branches log the same flag value, so the log shows which path startup took.
            Log.e("--是否同意隐私政策",Config.sharedpreference!!.getBoolean("agree_private",false).toString())
        }
    }

    var userInfo: UserInfo? = null
    /**
     * The bean is kept in memory and also written as JSON under "user", which is what user_2 and
     * isLogin read back.
     */
    fun saveUserInfo(bean: UserInfo) {
        userInfo = bean
        Config.editor!!.putString("user", JSON.toJSONString(userInfo))
        Config.editor!!.commit()
    }

    /**
     * Re-reads and re-parses the stored "user" JSON on every access, so it reflects the latest
     * commit; a missing or empty value gives a fresh MyInfo.
     */
    val user_2: MyInfo get() {
        return if (Config.sharedpreference!!.getString("user", "")
                .isNullOrEmpty()
        ) MyInfo()
        else JSON.parseObject(
            Config.sharedpreference!!.getString("user", ""),
            MyInfo::class.java
        )
    }

    fun isLogin(): Boolean {
        return user_2.token.isNotEmpty()
    }

    /**
     * This list and ringnames are parallel, 11 entries each: the file name at index i belongs to
     * the display name at index i.
     */
    var ids = arrayListOf(
        "alarm1.mp3",
        "alarm2.mp3",
        "zhudi3.mp3",
        "minglianglingsheng4.mp3",
        "xuanyue5.mp3",
        "ningjingkongling6.mp3",
        "lingchendaolin7.mp3",
        "qinglinglingsheng8.mp3",
        "wenroulingsheng9.mp3",
        "rouheziran10.mp3",
        "fengling11.mp3"
    )
    var ringnames = arrayListOf(
        "闹钟1",
        "闹钟2",
        "竹笛",
        "明亮铃声",
        "弦乐",
        "宁静空灵",
        "清晨到临",
        "轻灵铃声",
        "温柔铃声",
        "柔和自然",
        "风铃"
    )


    // 按开始睡眠到起床的时长随机生成睡眠周期列表
    fun updateSleepData() {
        // All times in SleepDic are epoch seconds; the method returns silently when no session is
        // stored, and the !! lookups below require both keys.
        var sleepDic = getSleepDic() ?: return
        var start = sleepDic["start_sleep_time"]!!
        var wake = sleepDic["wake_up_time"]!!
        var clickstart = Config.sharedpreference!!.getLong("PreSleepTime", 0)
        var all = wake - start
        // This is the gap between the stored session start and PreSleepTime; if PreSleepTime is
        // missing it reads as 0, the result is negative, and the random branch is taken.
        var starttime = clickstart - start
        var sleep_list = ArrayList<JSONObject>()
        // A gap of more than 60 s becomes a first period that is wholly awake; otherwise that
        // awake period is given a random length of 180–1080 s (3–18 minutes).
        if (starttime > 60) {
            sleep_list.add(
                JSON.toJSON(
                    mapOf(
                        "period_time" to starttime,
                        "wake_up_time" to starttime,
                        "deep_sleep_time" to 0L,
                        "light_sleep_time" to 0L,
                        "dream_time" to 0L
                    )
                ) as JSONObject
            )
            all -= starttime
        } else {
            val st = ((3..18).random() * 60).toLong()
            sleep_list.add(
                JSON.toJSON(
                    mapOf(
                        "period_time" to st,
                        "wake_up_time" to st,
                        "deep_sleep_time" to 0L,
                        "light_sleep_time" to 0L,
                        "dream_time" to 0L
                    )
                ) as JSONObject
            )
            all -= st
        }
        var lastlong: Long = 0
        // Each pass draws a cycle of 1200–3600 s. Light sleep is 47–55% and deep sleep 15–30% of
        // it, and the percentages use integer division.
        while (all > 0) {
            var i = 60 * (20..60).random()
            // The last, partial cycle is cut to the time that remains and is filled in order:
            // light, then deep, then dream, each capped by what is left. For example, all=2000 and
            // i=2400 with 50% and 20% give light 1200 and deep 480, which leaves 320 s of dream.
            if (all - i < 0) {
                var lightTime = i * (47..55).random() / 100
                var deep = i * (15..30).random() / 100
                var map = HashMap<String, Any>()
                map["period_time"] = all
                map["wake_up_time"] =0L
                var rest = all - lightTime
                // For example, all=1000 with light=1200: the whole remainder is light sleep and
                // the other phases are 0.
                if (rest < 0) {
                    map["light_sleep_time"] =all
                    map["deep_sleep_time"] =0L
                    map["dream_time"] =0L
                }else{
                    map["light_sleep_time"] =lightTime.toLong()
                    var fast = rest - deep
                    if (fast < 0){
                        map["deep_sleep_time"] =rest
                        map["dream_time"] =0L
                    }else{
                        // lastlong is set only here, to the dream time of the final partial cycle,
                        // and it stays 0 when that cycle has no dream time.
                        lastlong = fast
                        map["deep_sleep_time"] =deep.toLong()
                        map["dream_time"] =fast
                    }
                }
                var jsonObject = JSON.toJSON(map) as JSONObject
                sleep_list.add(jsonObject)
                all -= i
            } else {
                var lightTime = i * (47..55).random() / 100
                var deep = i * (15..30).random() / 100
                var fast = i - (lightTime + deep)
                all -= i
                Log.e("--", "$all $i 浅睡$lightTime 深睡$deep 快速$fast")
                // A full cycle that uses up the time exactly (all becomes 0) is not added, and the
                // loop ends without a partial cycle.
                if (all > 0) {
                    var map = HashMap<String,Any>()
                    map["period_time"] = i.toLong()
                    map["wake_up_time"] = 0L
                    map["light_sleep_time"] = lightTime.toLong()
                    map["deep_sleep_time"] = deep.toLong()
                    map["dream_time"] = fast.toLong()
                    var jsonObject = JSON.toJSON(map) as JSONObject
                    sleep_list.add(jsonObject)
                }
            }
        }
        val sleepDataList = JSON.toJSON(sleep_list)
        // The alarm moves earlier by the final dream time. For example, wake=30000 and
        // lastlong=320 store 29680; with lastlong 0 the alarm equals wake.
        sleepDic["alarm_clock_time"] = (wake - lastlong)
        Config.editor!!.putString("SleepDic", JSON.toJSON(sleepDic).toString())
        Config.editor!!.putString("SleepDataList", sleepDataList.toString())
        Config.editor!!.commit()

        if (user_2.isawake.toDouble().toInt() == 1) {
            Log.e("--周期",sleepDataList.toString())
            var intent = Intent(this, RingReceiver::class.java)
            intent.putExtra("type", "ring")
            val pi = PendingIntent.getBroadcast(this, 0, intent, 0)
            val c = Calendar.getInstance()
            c.timeInMillis = System.currentTimeMillis()
            c.add(Calendar.SECOND, 5)
            // The same PendingIntent (request code 0, same intent) is used for both alarms, so
            // AlarmManager.set on the second one replaces the 5-second alarm whenever lastlong >
            // 0.
            alarmManager!!.set(AlarmManager.RTC_WAKEUP, c.timeInMillis, pi)
            if (lastlong>0){
                val c2 = Calendar.getInstance()
                // SleepDic holds seconds, so the value is multiplied by 1000 for the millisecond
                // calendar.
                c2.timeInMillis = (wake - lastlong) * 1000
                c2.add(Calendar.SECOND, 5)
                alarmManager!!.set(AlarmManager.RTC_WAKEUP, c2.timeInMillis, pi)
            }
        }
    }

    /**
     * Returns null when nothing is stored; otherwise the parsed map is cast unchecked to Long
     * values.
     */
    fun getSleepDic(): HashMap<String, Long>? {
        return if (Config.sharedpreference!!.getString("SleepDic", "").isNullOrEmpty()) null else
            JSON.parseObject(
                Config.sharedpreference!!.getString("SleepDic", ""),
                HashMap::class.java
            ) as HashMap<String, Long>
    }

    /**
     * Returns null when no period list has been written by updateSleepData.
     */
    fun getSleepPeriodList(): List<MyInfo.Analyse>? {
        return if (Config.sharedpreference!!.getString("SleepDataList", "").isNullOrEmpty()) null else
            JSON.parseArray(
                Config.sharedpreference!!.getString("SleepDataList", ""),
                MyInfo.Analyse::class.java
            )
    }

    fun uploadSleepData() {
        Log.e("---", "上报数据")
        val sleepDic = getSleepDic() ?: return
        var start = sleepDic["start_sleep_time"]!!
        var wake = sleepDic["wake_up_time"]!!
        var currenttime = System.currentTimeMillis() / 1000
        // A report is sent only if the planned span and the time elapsed so far both exceed 1800
        // s; otherwise the session is discarded and "notenough" is posted.
        if (wake - start > 1800 && currenttime - start > 1800) {
            var sleepString: String?
            val datestr = SimpleDateFormat("HH").format(start * 1000)
            Log.e("---hour:", datestr)
            val datanumber = datestr.toDouble().toInt()
            // Sessions that start between 07:00 and 17:59 local time are dropped without upload,
            // and "done" is posted as if they had been reported.
            if (datanumber in 7..17) {
                Config.editor!!.remove("SleepDic")
                Config.editor!!.remove("SleepDataList")
                Config.editor!!.remove("PreSleepTime")
                Config.editor!!.commit()
                LiveEventBus.get<Boolean>("StopMonitor").post(true)
                LiveEventBus.get<Boolean>("done").post(true)
                return
            }
            val alltime = currenttime - start
            var sleep_list = ArrayList<JSONObject>()
            val sleepDataJsonArray = getSleepPeriodList()
//            闹钟未响，截取到当前时间为止的周期数据
            if (currenttime < wake) {
                Log.e("---", "早")
                // This needs SleepDataList to be stored whenever the session is stopped before
                // wake_up_time.
                if (sleepDataJsonArray!!.size > 0) {
//                    累计周期时间
                    var secondTime = 0L
                    for (i in sleepDataJsonArray.indices) {
//                        当前周期
                        val analyse = sleepDataJsonArray[i]
                        // Every period whose cumulative end is still at or before alltime is
                        // copied unchanged on the line after the if; if alltime passes every end,
                        // the whole list is copied.
                        secondTime += analyse.period_time.toLong()
                        if (alltime < secondTime) {
                            var fist = alltime + analyse.period_time.toLong() - secondTime
                            var map = HashMap<String, Any>()
                            map["period_time"] = fist
                            map["wake_up_time"] = analyse.wake_up_time.toLong()
                            fist =  fist - analyse.wake_up_time.toLong()
                            fist =  fist-analyse.light_sleep_time.toLong()
                            if (fist <0){
                                map["light_sleep_time"] =analyse.light_sleep_time.toLong()+fist
                                map["deep_sleep_time"] =0L
                                map["dream_time"] =0L
                            }else{
                                map["light_sleep_time"] =analyse.light_sleep_time.toLong()
                                fist = fist-analyse.deep_sleep_time.toLong()
                                if (fist <0){
                                    map["deep_sleep_time"] =analyse.deep_sleep_time.toLong()+fist
                                    map["dream_time"] =0L
                                }else{
                                    map["deep_sleep_time"] =analyse.deep_sleep_time.toLong()
                                    map["dream_time"] =fist
                                }
                            }

                            var jsonObject = JSON.toJSON(map) as JSONObject
                            sleep_list.add(jsonObject)
                            break
                        }
                        sleep_list.add(JSON.toJSON(analyse) as JSONObject)
                    }
                }
                // The reported wake-up time becomes the actual stop time instead of the planned
                // one.
                wake = currenttime
            }
            // When nothing was cut (the alarm time had passed, or the list was empty), the stored
            // list is sent as it is.
            if (sleep_list.size > 0) {
                sleepString = sleep_list.toString()
            } else {
                sleepString = Config.sharedpreference!!.getString(
                    "SleepDataList",
                    ""
                )
            }
            if (sleepString.isNullOrEmpty()) sleepString = ""
            Log.e("---sleepString:", sleepString!!)
            Log.e("--sleepHour:", user_2.sleep_hour)
            Log.e("--sleepMinute:", user_2.sleep_minute)
            Log.e("--sleepMood:", sleepDic["sleep_mood"].toString())
            Log.e("--sleepMood:", sleepDic["start_sleep_time"].toString())
            Log.e("--sleepMood:", sleepDic["wake_up_time"].toString())
            Log.e("--sleepMood:", sleepDic["alarm_clock_time"].toString())

            var type = user_2.isawake.toDouble().toInt()
            // For example, alarm_clock_time 29680 with an early stop at wake 20000 gives type 2;
            // otherwise type keeps the user's isawake value.
            if (sleepDic["alarm_clock_time"]!!.toInt() > wake) {
                type = 2
            }
            // Monitoring stops before the request returns, but the session keys stay stored until
            // saveSleepReport sees a success.
            LiveEventBus.get<Boolean>("StopMonitor").post(true)
            saveSleepReport(
                user_2.sleep_hour,
                user_2.sleep_minute,
                sleepDic["sleep_mood"]!!.toInt(),
                sleepDic["start_sleep_time"]!!.toInt(),
                wake.toInt(),
                sleepDic["alarm_clock_time"]!!.toInt(),
                user_2.awaken.toDouble().toInt(),
                type,
                sleepString!!
            )
        } else {
            Config.editor!!.remove("SleepDic")
            Config.editor!!.remove("SleepDataList")
            Config.editor!!.remove("PreSleepTime")
            Config.editor!!.commit()
            LiveEventBus.get<Boolean>("StopMonitor").post(true)
            LiveEventBus.get<Boolean>("notenough").post(true)
        }


    }

    /**
     * targethour and targetminue are parsed with toInt, so any text that is not a whole number
     * throws before the request is built.
     */
    fun saveSleepReport(
        targethour: String, targetminue: String,
        mood: Int,
        clickStart: Int,
        ringtime: Int,
        clocktime: Int,
        timelength: Int,
        isawake: Int,
        period_list: String
    ) {
        RxHttp.postForm("api/User_sleep/save_sleep_report")
            .add("sleep_purpose_hour", targethour.toInt())
            .add("sleep_purpose_minute", targetminue.toInt())
            .add("sleep_mood", mood)
            .add("start_sleep_time", clickStart)
            .add("wake_up_time", ringtime)
            .add("alarm_clock_time", clocktime)
            .add("awaken", timelength)
            .add("is_awake", isawake)
            .add("period_list", period_list)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Log.e("--set", it.data.toString())
                    // Any status other than 1, and the error branch below, leave SleepDic,
                    // SleepDataList and PreSleepTime in place, so the session data is not lost.
                    if (it.status == 1) {
                        Config.editor!!.remove("SleepDic")
                        Config.editor!!.remove("SleepDataList")
                        Config.editor!!.remove("PreSleepTime")
                        Config.editor!!.commit()
                        LiveEventBus.get<Boolean>("done").post(true)
                    }
                },
                {
                    Log.e("--set", it.toString())
                }
            )
    }
}
