/*
 * Keeps a background service running and uses it to arm a daily ring alarm. Each onStartCommand
 * schedules the service to start again about five seconds later, and onDestroy restarts it at
 * once. A start intent with set=true carries "h" and "m" strings to the handler built in onCreate.
 * After 1.5 seconds, that handler schedules an exact RTC wakeup broadcast to RingReceiver at the
 * next occurrence of that time.
 */
package com.dorromex.zhsm.play

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.sleep.RingReceiver

import java.util.Calendar
import java.util.TimeZone

class BackGroundService : Service() {
    var pm: PowerManager? = null
    var wakeLock: PowerManager.WakeLock? = null
    var canset = true

    override fun onCreate() {
        super.onCreate()
        // Handler() binds to the looper of the thread running onCreate, which is the main thread.
        handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == 1) {
                    // This is an unchecked cast. The map is built in onStartCommand, where both
                    // values may be null.
                    val hash = msg.obj as Map<String, String>
                    val h = hash["h"]
                    val m = hash["m"]
                    // 延迟 1.5 秒后设置闹钟
                    Handler().postDelayed({
                        var intent = Intent(this@BackGroundService, RingReceiver::class.java)
                        intent.putExtra("type", "ring")
                        // Request code 0 with the same intent gives the same PendingIntent each
                        // time, so a new alarm replaces the earlier one.
                        val pi = PendingIntent.getBroadcast(
                            this@BackGroundService,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        // h and m must be decimal strings. A null or non-numeric value throws
                        // inside this delayed task.
                        val c: Calendar = Calendar.getInstance()
                        // Hour and minute are read as GMT+8 wall-clock time, whatever the device's
                        // time zone is.
                        c.timeZone = TimeZone.getTimeZone("GMT+8")
                        //通过传入的毫秒数值初始化Calendar对象
                        c.setTimeInMillis(System.currentTimeMillis())
                        // 设置小时
                        c[Calendar.HOUR_OF_DAY] = h!!.toInt() // 24 小时制
                        // 设置分钟
                        c[Calendar.MINUTE] = m!!.toInt()
                        // 设置秒
                        c[Calendar.SECOND] = 0
                        c[Calendar.MILLISECOND] = 0

                        // 如果这时间已经过去，那么设置到第二天相同时分秒
                        if (System.currentTimeMillis() > c.getTimeInMillis()) {
                            // Example: at 23:50 with h=7 and m=30, 07:30 today has already passed,
                            // so the alarm moves to 07:30 tomorrow.
                            c.add(Calendar.DAY_OF_MONTH, 1)
                        }

                        // API 23+ can fire while the device is idle. From API 19, plain set may be
                        // deferred, so exact scheduling needs setExact.
                        if (Build.VERSION.SDK_INT >= 19) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                MyApp.alarmManager!!.setExactAndAllowWhileIdle(
                                    AlarmManager.RTC_WAKEUP,
                                    c.getTimeInMillis(),
                                    pi
                                )
                            } else {
                                MyApp.alarmManager!!.setExact(
                                    AlarmManager.RTC_WAKEUP,
                                    c.getTimeInMillis(),
                                    pi
                                )
                            }
                        } else {
                            MyApp.alarmManager!!.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi)
                        }
                        Log.e("--", "闹钟已设置 $h $m")
                    }, 1500)
                }
            }
        }
    }

    var handler: Handler? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val am = getSystemService(ALARM_SERVICE) as AlarmManager
        // A null intent, such as one from a sticky restart, is treated as not setting an alarm.
        val isnitent = intent?.getBooleanExtra("set", false) ?: false
        if (isnitent) {
            var msg = Message.obtain()
            var hash = HashMap<String, String?>()
            hash["h"] = intent!!.getStringExtra("h")
            hash["m"] = intent.getStringExtra("m")
            msg.obj = hash
            msg.what = 1
            handler!!.sendMessage(msg)
        }
        Log.e("--servie", "后台服务 " + isnitent)

        // 每 5 秒唤醒一次本服务
        val triggerAtTime = SystemClock.elapsedRealtime() + 5 * 1000
        val i: Intent
        i = Intent(this, BackGroundService::class.java)
        i.action = "wake"
        val pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT)
        // The previous wake-up is cancelled first. Each run then schedules the next one, so the
        // service restarts roughly every five seconds.
        am.cancel(pi)
        if (Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtTime,
                pi
            )
        } else if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtTime,
                pi
            )
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi)
        }
        // START_STICKY has the system recreate the service after it is killed, with a null intent.
        return START_STICKY
    }

    /**
     * The restart intent has no set extra, so it only resumes the wake-up loop.
     */
    override fun onDestroy() {
        /**
         * 当前服务结束时重新开启本服务
         */
        startService(Intent(this, BackGroundService::class.java))
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
