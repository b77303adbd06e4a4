/*
 * Shows a bedtime lock screen: a clock refreshed every ten seconds, the time left until the wake
 * time passed in the launch extras, and controls for a music service that the activity binds to.
 * Playback state reaches the screen through LiveEventBus events and a bound
 * PlayMusicService.Finder stored in controller. Buttons open a NatureDialog that is filled by
 * RxHttp requests, and the dialog's item click handlers start playback, meditation or VIP screens.
 * Most handlers dereference controller and natureDialog with !!, so they expect the service to be
 * connected and the dialog to have been opened first. A long press on the stop control cancels the
 * alarm, and only after that does back close the screen.
 */
package com.dorromex.zhsm.sleep

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.alibaba.fastjson.JSON
import com.google.android.material.tabs.TabLayout
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.dialog.KaiTongVipDialog
import com.dorromex.zhsm.dialog.NatureDialog
import com.dorromex.zhsm.nature.MeditaionSingleActivity
import com.dorromex.zhsm.nature.MeditationClassActivity
import com.dorromex.zhsm.nature.adapter.ClassAdapter
import com.dorromex.zhsm.nature.bean.MusicData
import com.dorromex.zhsm.nature.bean.NatureSubTitle
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.play.PlayMusicActivity
import com.dorromex.zhsm.play.PlayMusicService
import com.dorromex.zhsm.sleep.adapter.LockNatureMusicAdapter
import com.dorromex.zhsm.utils.LongClickView
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.vip.VipChargeActivity
import com.rxjava.rxlife.life

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone

import rxhttp.RxHttp

/**
 * Instance fields are shared between the click handlers, the timer, the bus observers and the
 * network callbacks, all of which run while the activity is alive and stop or unbind in onDestroy.
 */
class LockActivity : AppCompatActivity() {
    /**
     * Launch extras, which must hold "hour" and "minute" as numeric strings for setTime; they are
     * also forwarded unchanged to SleepSettingActivity.
     */
    var bundle: Bundle? = null
    /**
     * Created when a true "play" event arrives and released when a false one arrives; nothing else
     * in this class reads it.
     */
    var mediaPlayer: MediaPlayer? = null
    var natureDialog: NatureDialog? = null
    /**
     * Sent as the page field in every list request; nothing in this class changes it, so it stays
     * 1.
     */
    var page = 1
    var timer: Timer? = null
    var timerTask: TimerTask? = null
    var myintent: Intent? = null
    /**
     * Connection for the bound PlayMusicService; the same instance must be passed to
     * unbindService.
     */
    var myConnection: MyConnection? = null
    /**
     * Filled in by MyConnection.onServiceConnected and null until then.
     */
    var controller: PlayMusicService.Finder? = null
    /**
     * Cleared only by the long press on stop, which is what lets onKeyDown close the screen.
     */
    var iscanback = true
    /**
     * Name from getFirstNatureAudio, shown whenever the service reports no known play status.
     */
    var firstAudioName : String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        bundle = intent.extras
        myintent = Intent(this, PlayMusicService::class.java)
        myConnection = MyConnection()
        // BIND_AUTO_CREATE starts the service if needed, and the binding lasts until onDestroy
        // unbinds it.
        bindService(myintent!!, myConnection!!, Context.BIND_AUTO_CREATE)
        // Each press builds a new NatureDialog in meditation mode (type 2) and starts two
        // requests, one filling its class adapter and one filling its track adapter.
        findViewById<Button>(R.id.meditation).setOnClickListener {
            natureDialog = NatureDialog(this@LockActivity)
            natureDialog!!.show()
            natureDialog!!.findViewById<TextView>(R.id.title).text = "冥想选择"
            natureDialog!!.type = 2
            getMultiClassList()
            getSingleClassList()
        }
        findViewById<LongClickView>(R.id.stop).setMyClickListener(object : LongClickView.MyClickListener{
            override fun singleClickFinish() {

            }

            // Cancels with request codes 0 and 1 and the same RingReceiver intent; PendingIntent
            // matching ignores extras, so these cancel any pending broadcast registered with those
            // codes for that receiver.
            override fun longClickFinish() {
                runOnUiThread {
                    val intent = Intent(this@LockActivity, RingReceiver::class.java)
                    intent.putExtra("type", "stop")
                    sendBroadcast(intent)
                    val sender = PendingIntent.getBroadcast(this@LockActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    MyApp.alarmManager!!.cancel(sender)
                    val intent1 = Intent(this@LockActivity, RingReceiver::class.java)
                    intent1.putExtra("type", "stop")
                    sendBroadcast(intent1)
                    val sender1 = PendingIntent.getBroadcast(this@LockActivity, 1, intent1, PendingIntent.FLAG_UPDATE_CURRENT)
                    MyApp.alarmManager!!.cancel(sender1)
                    // Set before finish so that a back press received while the activity closes
                    // also reaches finish instead of being consumed.
                    iscanback = false
                    MyApp.instance.uploadSleepData()
                    finish()
                }
            }

        })
        findViewById<ImageView>(R.id.lockset).setOnClickListener {
            val intent = Intent(this@LockActivity, SleepSettingActivity::class.java)
            startActivity(intent.putExtras(bundle!!))
        }
        // Nature mode (type 1) loads the category tabs first, and getNatureType then loads the
        // first category's tracks.
        findViewById<Button>(R.id.nature).setOnClickListener {
            natureDialog = NatureDialog(this@LockActivity)
            natureDialog!!.show()
            natureDialog!!.findViewById<TextView>(R.id.title).text = "自然音选择"
            natureDialog!!.type = 1
            getNatureType()
        }
        findViewById<ImageView>(R.id.playImage).setOnClickListener { controller!!.play() }
        findViewById<ImageView>(R.id.pauseImage).setOnClickListener { controller!!.pause() }
        // TimerTask runs on the Timer's own thread, which is why setTime posts its view work with
        // runOnUiThread.
        timer = Timer()
        timerTask = object : TimerTask() {
            override fun run() {
                setTime()
            }
        }
        // Zero delay and a 10 000 ms period, so the clock and remaining time are at most ten
        // seconds stale.
        timer!!.schedule(timerTask, 0.toLong(),(1000*10).toLong())
        // Direct call on the main thread renders the clock at once rather than waiting for the
        // timer's first run to be posted.
        setTime()
        // Observers registered with this as owner follow the activity lifecycle, so they are
        // removed when it is destroyed.
        LiveEventBus.get<Boolean>("play").observe(this, Observer { t ->
            Log.e("--MSG", "收到消息" + t)
            if (t!!) {
                mediaPlayer = MediaPlayer()
            } else {
                mediaPlayer?.release()
            }
        })
        // Only the event's arrival matters: the payload is ignored and the state is read from
        // controller. Status 1 shows only the pause button, status 2 shows only the play button,
        // and any other value hides both and shows firstAudioName.
        LiveEventBus.get<Int>("MusicPlayStatusChanged").observe(this, Observer{
            if (controller!!.mediaPlayStatus == 1) {
                findViewById<ImageView>(R.id.playImage).visibility = View.GONE
                findViewById<ImageView>(R.id.pauseImage).visibility = View.VISIBLE
                findViewById<TextView>(R.id.audioName).setText(controller!!.name)
            } else if (controller!!.mediaPlayStatus == 2){
                findViewById<ImageView>(R.id.playImage).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.pauseImage).visibility = View.GONE
                findViewById<TextView>(R.id.audioName).setText(controller!!.name)
            } else {
                findViewById<ImageView>(R.id.playImage).visibility = View.GONE
                findViewById<ImageView>(R.id.pauseImage).visibility = View.GONE
                findViewById<TextView>(R.id.audioName).setText(firstAudioName)
            }
        })
        // The result is shown in audioName and kept in firstAudioName for the idle state.
        getFirstNatureAudio()
        // The payload is only logged. Each track in the dialog's list is marked playing when its
        // audio_id equals the audio_id of the controller's current music, and then the list is
        // redrawn.
        LiveEventBus.get<String>("playpos").observe(this, Observer {
            Log.e("--当前id", it!!)
            var count = natureDialog!!.lockNatureMusicAdapter!!.list.size
            if (count > 0) {
                for (i in 0..count - 1) {
                    val singleClass :SingleClass = natureDialog!!.lockNatureMusicAdapter!!.list[i]
                    if (controller!!.currentMusic.audio_id == singleClass.audio_id) {
                        singleClass.playing = true
                    } else {
                        singleClass.playing = false
                    }
                    Log.e("--id" , it + " " + (controller!!.currentMusic.audio_id == singleClass.audio_id))
                }
            }
            natureDialog!!.lockNatureMusicAdapter!!.notifyDataSetChanged()
        })
    }
    override fun onResume() {
        super.onResume()
        // Runs 50 ms later on the main thread. If controller is still null, nothing changes and
        // the buttons keep their previous visibility.
        Handler().postDelayed( object :java.lang.Runnable{
            override fun run() {
                if (controller != null) {
                    if (controller!!.getPlayStatus()) {
                        if (natureDialog != null) {
                            var count = natureDialog!!.lockNatureMusicAdapter!!.list.size
                            if (count > 0) {
                                for (i in 0..count - 1) {
                                    val singleClass :SingleClass = natureDialog!!.lockNatureMusicAdapter!!.list[i]
                                    // An item is marked playing only when its audio_id equals
                                    // currentPlayingAudioId, so at most the matching items show as
                                    // playing after a return from the player.
                                    singleClass.playing = controller!!.currentPlayingAudioId == singleClass.audio_id
                                }
                            }
                            natureDialog!!.lockNatureMusicAdapter!!.notifyDataSetChanged()
                            count = natureDialog!!.classAdapter!!.list.size
                            if (count > 0) {
                                for (i in 0..count - 1) {
                                    var singleclass = natureDialog!!.classAdapter!!.list[i]
                                    singleclass.playing = controller!!.currentPlayingAudioId == singleclass.audio_id
                                }
                            }
                            natureDialog!!.classAdapter!!.notifyDataSetChanged()
                        }
                    }
                }
                // Uses the same status-to-button mapping as the MusicPlayStatusChanged observer
                // but leaves the audio name unchanged.
                if (controller != null) {
                    if (controller!!.mediaPlayStatus == 1) {
                        findViewById<ImageView>(R.id.playImage).visibility = View.GONE
                        findViewById<ImageView>(R.id.pauseImage).visibility = View.VISIBLE

                    } else if (controller!!.mediaPlayStatus == 2){
                        findViewById<ImageView>(R.id.playImage).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.pauseImage).visibility = View.GONE
                    } else {
                        findViewById<ImageView>(R.id.playImage).visibility = View.GONE
                        findViewById<ImageView>(R.id.pauseImage).visibility = View.GONE
                    }
                }
            }
        },50)

    }



    override fun onDestroy() {
        // Cancelling stops the ten-second task, so setTime is not posted again after the views are
        // gone.
        timer!!.cancel()
        unbindService(myConnection!!)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event!!.keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e("----", "fanhui")
            // Back is swallowed until the alarm has been stopped by a long press
            if (iscanback) {
                return true
            }else{
                finish()
                return false
            }
        } else {
            Log.e("---", "qita")
        }
        return super.onKeyDown(keyCode, event)
    }
    /**
     * Builds every date field from separate Calendar.getInstance() calls in the device zone, pads
     * each one to two digits, and then writes the remaining time until the wake time.
     */
    fun setTime() {
        runOnUiThread {
            if (GregorianCalendar().get(Calendar.AM_PM) == 0) {
                findViewById<TextView>(R.id.ap).text = "AM"
            } else {
                findViewById<TextView>(R.id.ap).text = "PM"
            }
            var h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            var hour = ""
            // Twelve-hour display: HOUR_OF_DAY 12 stays "12", 15 becomes 3 and shows "03", and 0
            // becomes "00" because only exactly 12 is kept.
            if (h == 12) {
                hour = "12"
            } else {
                h = h % 12
                hour = if (h < 10) {
                    "0" + h
                } else {
                    h.toString() + ""
                }
            }


            var m = Calendar.getInstance().get(Calendar.MINUTE)
            var minute = ""
            if (m < 10) {
                minute = "0" + m
            } else {
                minute = m.toString() + ""
            }

            findViewById<TextView>(R.id.time).text = hour + ":" + minute

            val month = Calendar.getInstance().get(Calendar.MONTH) + 1
            var mmonth = ""
            if (month < 10) {
                mmonth = "0" + month
            } else {
                mmonth = month.toString() + ""
            }

            val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            var dday = ""
            if (day < 10) {
                dday = "0" + day
            } else {
                dday = day.toString() + ""
            }

            // DAY_OF_WEEK is matched against the Calendar constants; each of the seven values sets
            // its own label.
            val week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            var weekday = ""
            when (week) {
                Calendar.SUNDAY -> {
                    weekday = "周日"
                }
                Calendar.MONDAY -> {
                    weekday = "周一"
                }
                Calendar.TUESDAY -> {
                    weekday = "周二"
                }
                Calendar.WEDNESDAY -> {
                    weekday = "周三"
                }
                Calendar.THURSDAY -> {
                    weekday = "周四"
                }
                Calendar.FRIDAY -> {
                    weekday = "周五"
                }
                Calendar.SATURDAY -> {
                    weekday = "周六"
                }
            }

            findViewById<TextView>(R.id.date).text = mmonth + "月" + dday + "日" + weekday
            // wake_up_time is stored in seconds, so it is multiplied by 1000 before the comparison
            // with the millisecond clock. Once that moment has passed, zero time left is shown and
            // the rest of the block is skipped.
            val sleepDic = MyApp.instance.getSleepDic()
            if (!sleepDic.isNullOrEmpty()) {
                if (System.currentTimeMillis()  > (sleepDic!!["wake_up_time"]!!.toLong() * 1000)) {
                    findViewById<TextView>(R.id.lefttime).text = "剩余时间：0小时0分钟"
                    return@runOnUiThread
                }
            }
            // Both "now" and the target are formatted to minutes and parsed back, which drops
            // seconds and milliseconds so the difference is a whole number of minutes.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val sysdateStr: String = sdf.format(Date(System.currentTimeMillis()))
            val sysdate: Date = sdf.parse(sysdateStr)
            val calendar = Calendar.getInstance()
            // Setting the zone before the hour and minute means the wake time from the bundle is
            // read as a GMT+8 clock time on the current date.
            calendar.timeZone = TimeZone.getTimeZone("GMT+8")
            calendar.set(Calendar.HOUR_OF_DAY, bundle!!.getString("hour")!!.toInt())
            calendar.set(Calendar.MINUTE, bundle!!.getString("minute")!!.toInt())
            // A wake time that is already past today moves to tomorrow. With the device at GMT+8,
            // now at 23:10 and a target of 07:30, today's 07:30 is past, so the target becomes
            // tomorrow's 07:30 and the difference is 8 h 20 min.
            if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            val date = sdf.parse(sdf.format(calendar.getTime()))
            val diffM = date.getTime() - sysdate.getTime()
            // Long division splits the difference. For 500 minutes, day_left is 0, h_left is 8 and
            // m_left is 500 − 480 = 20. Whole days are subtracted out and are not shown in the
            // text.
            val day_left = diffM / (1000 * 3600 * 24)
            val h_left = diffM / (1000 * 3600) - (day_left * 24)
            val m_left = diffM / (1000 * 60) - (day_left * 24 * 60) - (60 * h_left)
            findViewById<TextView>(R.id.lefttime).text = "剩余时间：" + h_left + "小时" + m_left + "分钟"
        }


    }

    /**
     * Bridges the bound service to the activity; handlers that call controller!! rely on
     * onServiceConnected having run first.
     */
    inner class MyConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            controller = service as PlayMusicService.Finder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            unbindService(myConnection!!)
        }

    }
    /**
     * Requests one nature track. t.data is untyped, so it is written back to JSON and parsed as a
     * SingleClass. Its name is shown unless the service reports playback, in which case the
     * service's current name is shown.
     */
    fun getFirstNatureAudio() {
        RxHttp.get("api/Music/nature_audio_one")
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this@LockActivity)
            .subscribe(object : io.reactivex.rxjava3.functions.Consumer<Response<*>> {
                // Runs on the main thread because of observeOn. The .life call ties the
                // subscription to this activity, so no callback arrives after it is destroyed.
                override fun accept(t: Response<*>?) {
                    if (t!!.status == 1) {
                        var singleClass = JSON.parseObject(JSON.toJSONString(t.data), SingleClass::class.java)
                        firstAudioName = singleClass.name!!
                        if (controller!!.getPlayStatus()) {
                            findViewById<TextView>(R.id.audioName).setText(controller!!.name)
                        } else {
                            findViewById<TextView>(R.id.audioName).setText(firstAudioName)
                        }
                    }
                }
            }, object : io.reactivex.rxjava3.functions.Consumer<Throwable?> {
                // Request failures are ignored, which leaves audioName as it was.
                override fun accept(t: Throwable?) {

                }
            })
    }

    /**
     * Loads the nature categories, adds one tab per category, then loads the tracks of the first
     * category.
     */
    fun getNatureType() {
        RxHttp.get("api/Music/nature_audio_type")
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this@LockActivity)
            .subscribe(object : io.reactivex.rxjava3.functions.Consumer<Response<*>> {
                override fun accept(t: Response<*>?) {
                    if (t!!.status == 1) {
                        var subtitles: List<NatureSubTitle> = JSON.parseArray(JSON.toJSONString(t.data), NatureSubTitle::class.java)
                        runOnUiThread {
                            var count = subtitles.size
                            if (count > 0) {
                                for (i in 0..count - 1) {
                                    // TabLayout selects the first tab added to an empty layout,
                                    // but the listener is attached afterwards, so that selection
                                    // starts no load; the explicit call below loads it instead.
                                    natureDialog!!.getTabs().addTab(natureDialog!!.getTabs().newTab().setText(subtitles.get(i).getCate_name()))
                                }
                            }
                            natureDialog!!.getTabs().addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                                override fun onTabSelected(tab: TabLayout.Tab) {
                                    // Clearing first means the new category's tracks replace the
                                    // old ones rather than being appended by addData.
                                    natureDialog!!.lockNatureMusicAdapter!!.clear()
                                    getNatureList(subtitles.get(tab.position).getId().toString())
                                }

                                override fun onTabUnselected(tab: TabLayout.Tab) {}

                                override fun onTabReselected(tab: TabLayout.Tab) {}
                            })
                        }
                        getNatureList(subtitles.get(0).getId().toString())
                    }
                }
            }, object : io.reactivex.rxjava3.functions.Consumer<Throwable?> {
                override fun accept(t: Throwable?) {

                }
            })
    }

    /**
     * Posts the category id as pid. When the service is playing, it marks the returned track that
     * matches the current audio id, then appends the tracks to the dialog in adapter type 1 with a
     * click handler that plays the track or asks for VIP.
     */
    fun getNatureList(id: String) {
        RxHttp.postForm("api/Music/nature_list")
            .add("pid", id)
            .add("page", page)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this@LockActivity)
            .subscribe(object : io.reactivex.rxjava3.functions.Consumer<Response<*>> {
                override fun accept(t: Response<*>?) {
                    Log.e("--", JSON.toJSONString(t))
                    if (t!!.status == 1) {
                        var singleclassMusicData = JSON.parseObject(
                            JSON.toJSONString(t.data),
                            MusicData::class.java
                        )
                        var singleclasses = singleclassMusicData.list
                        if (controller!!.getPlayStatus()) {
                            var count = singleclasses.size
                            if (count > 0) {
                                for (i in 0..count - 1) {
                                    var singleclass = singleclasses.get(i)
                                    // Uses equals on currentPlayingAudioId, so a null current id
                                    // marks every item as not playing.
                                    singleclass.playing = controller!!.currentPlayingAudioId.equals(singleclass.audio_id)
                                }
                            }
                        }
                        natureDialog!!.lockNatureMusicAdapter!!.updateType(1)
                        natureDialog!!.addData(singleclasses)
                        natureDialog!!.lockNatureMusicAdapter!!.setOnItemClickListener(PlayNatureOrCharge(this@LockActivity))
                    }
                }
            }, object : io.reactivex.rxjava3.functions.Consumer<Throwable?> {
                override fun accept(t: Throwable?) {
                }
            })
    }

    /**
     * Meditation single tracks (sound_type 2). They are marked playing the same way as nature
     * tracks, but shown in adapter type 2 with a click handler that opens the single-track screen.
     */
    fun getSingleClassList() {
        RxHttp.postForm("api/Music/audio_list")
            .add("sound_type", "2")
            .add("page", page.toString())
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this@LockActivity)
            .subscribe(object : io.reactivex.rxjava3.functions.Consumer<Response<*>> {
                override fun accept(t: Response<*>?) {
                    Log.e("--", JSON.toJSONString(t))
                    if (t!!.status == 1) {
                        var singleclassMusicData = JSON.parseObject(JSON.toJSONString(t.data), MusicData::class.java)
                        var singleclasses = singleclassMusicData.list
                        if (controller!!.getPlayStatus()) {
                            var count = singleclasses.size
                            if (count > 0) {
                                for (i in 0..count - 1) {
                                    var singleclass = singleclasses.get(i)
                                    singleclass.playing = controller!!.currentPlayingAudioId.equals(singleclass.audio_id)
                                }
                            }
                        }
                        natureDialog!!.lockNatureMusicAdapter!!.updateType(2)
                        natureDialog!!.addData(singleclasses)
                        natureDialog!!.lockNatureMusicAdapter!!.setOnItemClickListener(
                            OpenMeditationSingle(this@LockActivity))
                    }
                }
            }, object : io.reactivex.rxjava3.functions.Consumer<Throwable?> {
                override fun accept(t: Throwable?) {

                }
            })
    }

    /**
     * Meditation courses (sound_type 2) go to the dialog's class adapter. Their click handler
     * receives only a pid, which it passes to MeditationClassActivity.
     */
    fun getMultiClassList() {
        RxHttp.postForm("api/Music/audio_more_list")
            .add("sound_type", "2")
            .add("page", page.toString())
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this@LockActivity)
            .subscribe(object : io.reactivex.rxjava3.functions.Consumer<Response<*>> {
                override fun accept(t: Response<*>?) {
                    Log.e("--duo", JSON.toJSONString(t))
                    if (t!!.status == 1) {
                        var multiclassMusicData = JSON.parseObject(JSON.toJSONString(t.data), MusicData::class.java)
                        natureDialog!!.classAdapter!!.add(multiclassMusicData.list)
                        natureDialog!!.classAdapter!!.setOnItemClickListener(OpenMeditationClass(this@LockActivity))
                    }
                }
            }, object : io.reactivex.rxjava3.functions.Consumer<Throwable?> {
                override fun accept(t: Throwable?) {

                }
            })
    }

    class PlayNatureOrCharge(private val activity: LockActivity) : LockNatureMusicAdapter.ItemClickListener {
        override fun click(position: Int, audio: SingleClass) {
            val bundle = Bundle()
            // Free play applies to audition tracks, non-VIP tracks, or any track for a logged-in
            // VIP user. For example, is_vip 1 with is_audition 0 still plays when user_2.isvip is
            // 1.
            if (audio.is_audition.toDouble().toInt() == 1 || audio.is_vip.toDouble().toInt() != 1 || (MyApp.instance.isLogin() && MyApp.instance.user_2.isvip == 1)) {
                bundle.putInt("type", 1)
                bundle.putBoolean("fromNature", true)
                bundle.putInt("position", position)
                // The whole adapter list is passed along with the tapped position, so the player
                // gets the full track list and the index to start from.
                bundle.putSerializable("bean", activity.natureDialog!!.lockNatureMusicAdapter!!.list as Serializable)
                activity.startActivity(
                    Intent(activity, PlayMusicActivity::class.java)
                        .putExtras(bundle)
                )
                return
            } else {
                // Reaching this branch means the track has is_vip 1 and is not an audition track,
                // so for a logged-out user the click ends without opening any screen.
                if (!MyApp.instance.isLogin()) {
                    // Not logged in: only non-VIP tracks can be played
                    if (audio.is_vip.toDouble().toInt() != 1) {
                        bundle.putInt("type", 1)
                        bundle.putBoolean("fromNature", true)
                        bundle.putInt("position", position)
                        bundle.putSerializable(
                            "bean",
                            activity.natureDialog!!.lockNatureMusicAdapter!!.list as Serializable
                        )
                        activity.startActivity(
                            Intent(activity, PlayMusicActivity::class.java)
                                .putExtras(bundle)
                        )
                        return
                    } else {
                        return
                    }
                }
                // A logged-in user with isshare 1 and isvip 0 gets the dialog instead of a direct
                // jump. Its agree action only dismisses it, while its other action opens
                // VipChargeActivity.
                if ((MyApp.instance.user_2.isshare.toDouble().toInt() == 1) && (MyApp.instance.user_2.isvip.toInt() == 0)) {
                    if (audio.is_vip.toDouble().toInt() == 1) {
                        val kaiTongVipDialog = KaiTongVipDialog(activity)
                        kaiTongVipDialog.show()
                        kaiTongVipDialog.setAgreeClick {
                            kaiTongVipDialog.dismiss()
                        }
                        kaiTongVipDialog.setNoAgreeClick {
                            activity.startActivity(Intent(activity, VipChargeActivity::class.java))
                            kaiTongVipDialog.dismiss()
                        }
                        return
                    }

                }
                // Any other logged-in user without VIP goes straight to the VIP charge screen.
                activity.startActivity(Intent(activity, VipChargeActivity::class.java))
            }
        }
    }

    /**
     * Passes the tapped track itself, not the list, to the single meditation screen.
     */
    class OpenMeditationSingle(private val activity: LockActivity) : LockNatureMusicAdapter.ItemClickListener {
        override fun click(position: Int, audio: SingleClass) {
            activity.startActivity(Intent(activity, MeditaionSingleActivity::class.java)
                .putExtra("bean", audio as Serializable))
        }
    }

    /**
     * Opens the course screen with the pid passed in by ClassAdapter.
     */
    class OpenMeditationClass(private val activity: LockActivity) : ClassAdapter.ItemClickListener {
        override fun click(pid: String) {
            activity.startActivity(Intent(activity, MeditationClassActivity::class.java).putExtra("pid", pid))
        }
    }
}
