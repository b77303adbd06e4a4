/*
 * Runs the full-screen player screen. It binds to PlayMusicService and hands it the track list and
 * start position from the launching intent, unless type is 3, in which case it only mirrors what
 * the service already holds. Play, pause, previous and next go to the service as startService
 * commands with an integer "type" extra. The bound Finder, kept in controller, supplies title,
 * duration, position and play status; short Handler delays let binding and commands settle before
 * the UI reads it. VIP, audition and share flags decide whether play goes ahead or a membership or
 * share dialog appears, and savePlay and saveshare report to the server.
 */
package com.dorromex.zhsm.play

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.alibaba.fastjson.JSON
import com.jakewharton.rxbinding2.view.RxView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.social.Social
import com.dorromex.social.config.PlatformType
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.KaiTongVipDialog
import com.dorromex.zhsm.dialog.ShareDialog
import com.dorromex.zhsm.dialog.VipDialog
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.utils.GetMyInfoUtil
import com.dorromex.zhsm.utils.MySeekBar
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.utils.Url
import com.dorromex.zhsm.vip.VipChargeActivity
import com.rxjava.rxlife.life

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import rxhttp.RxHttp

/**
 * Serves as View.OnClickListener for the close and share buttons and as
 * SeekBar.OnSeekBarChangeListener for progress-based button state; play, pause, previous and next
 * are wired in onCreate through RxView click streams instead.
 */
class PlayMusicActivity : AppCompatActivity(), View.OnClickListener, SeekBar.OnSeekBarChangeListener{

    /**
     * Milliseconds per hour, minute and second: 3600*1000 = 3,600,000, 60*1000 = 60,000 and 1000.
     */
    var hper = 3600*1000
    var mper = 60*1000
    var sper = 1000

    var prot: StringBuilder? = null
    var allt: StringBuilder? = null

    /**
     * Binder of PlayMusicService, assigned in MyConnection.onServiceConnected and null until then.
     * Code that may run earlier must null-check it, as the type 3 and list branches of onCreate
     * do; other handlers use it with !! and so expect the bind to be done.
     */
    var controller: PlayMusicService.Finder? = null

    /**
     * Track chosen by onProgressChanged during a type 2 auto-advance; holds classes[position] at
     * that moment.
     */
    var singleClass:SingleClass? = null
    /**
     * Connection handed to bindService in onCreate and to unbindService in onDestroy.
     */
    var myConnection: MyConnection? = null

    /**
     * Gets the binding started in onCreate; once connected it configures the service for
     * non-type-3 launches and syncs the play and pause buttons for every launch.
     */
    inner class MyConnection:ServiceConnection{
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?){

            // The cast throws ClassCastException unless the bound service hands back a
            // PlayMusicService.Finder.
            controller = iBinder as PlayMusicService.Finder

            // onServiceConnected runs on the main thread, so this Handler posts to the main
            // looper; the UI work runs 10 ms after this callback returns.
            Handler().postDelayed({

                // Type 3 reopens whatever the service already plays, so no list is loaded; the
                // button sync further down still runs for every type.
                if(type!=3){

                    controller!!.shownotice(true)

                    // Nature tracks (the "fromNature" extra) get setLoop(true) and the nature
                    // flag; every other launch sets both to false.
                    if(isNatureMusic){
                        controller!!.setLoop(true)
                        controller!!.setIsNatureMusic(true)
                    }else{
                        controller!!.setLoop(false)
                        controller!!.setIsNatureMusic(false)
                    }

                    // Passes the list from the "bean" extra and the start index; seekbar max,
                    // title and duration are read back from the service after this call.
                    controller!!.setMusics(classes,position)

                    if(controller!!.getPosition()==position){
                    }

                    findViewById<MySeekBar>(R.id.seekbar).max = controller!!.duration
                    findViewById<TextView>(R.id.mtitle).text = controller!!.name
                    // Already on the main thread, so runOnUiThread runs the block at once: elapsed
                    // time resets to 00:00 and the duration is formatted, e.g. 185000 ms shows
                    // 03:05.
                    runOnUiThread {
                        findViewById<TextView>(R.id.protime).text = "00:00"
                        setAllTime(controller!!.duration)
                    }
                }

                Log.e("--playStatus:",controller!!.mediaPlayStatus.toString())
                // mediaPlayStatus 1 is treated as playing and shows the pause button; any other
                // value shows the play button.
                if(controller!!.mediaPlayStatus==1){
                    findViewById<ImageButton>(R.id.pausebtn).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.playbtn).visibility =  View.GONE
                }else{

                    findViewById<ImageButton>(R.id.playbtn).visibility =  View.VISIBLE
                    findViewById<ImageButton>(R.id.pausebtn).visibility = View.GONE
                }

            }, 10)
        }

        /**
         * Android calls this when the service's process is lost, not on a normal unbind.
         */
        override fun onServiceDisconnected(componentName: ComponentName?) {
            unbindService(myConnection!!)
        }

    }
    /**
     * Timer and its ProgressTick task are replaced as a pair: every place that starts one first
     * cancels both if a timer exists, so a single ticker runs at a time.
     */
    var timer: Timer? = null
    var timerTask: TimerTask? = null
    /**
     * Command intent reused for every startService call; each button overwrites its "type" extra
     * (play 1, pause 2, previous 4, next 5), and it also carries "position".
     */
    var myintent: Intent? = null
    var bundle:Bundle? = null
    var all: Int = 0
    var current: Int = 0
    /**
     * Index into classes of the track to start with, from the "position" extra; onProgressChanged
     * moves it forward for type 2.
     */
    var position = 0

    var awakentime:Int=0

    /**
     * A new VipDialog is created on each locked play tap; the field keeps the latest so its own
     * listeners can dismiss it.
     */
    var vipDialog: VipDialog? = null
    /**
     * One instance built in onCreate and shared by the share button and the checkMusicNeedShare
     * prompt; its click handlers are set again on each use.
     */
    var shareDialog: ShareDialog? = null

    var mediaPlayer: MediaPlayer? = null
    //需要播放音乐列表
    var classes = ArrayList<SingleClass>()
    /**
     * Holds 1 until onCreate reads "classtype"; Bundle.getInt returns 0 when that extra is absent.
     */
    var classtype=1
    //播放类型
    var type = 0
    /**
     * From the "fromNature" extra; picks the loop and nature flags sent to the service on connect.
     */
    var isNatureMusic = false
    /**
     * Reads the launch extras, binds the service, schedules a one-off UI sync, then registers bus
     * observers and button click streams. The extras bundle is used with !!, so a launch without
     * extras throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LAYOUT_STABLE keeps the content layout from resizing when system bars show or hide.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        setContentView(R.layout.activity_play_music)
        shareDialog = ShareDialog(this)

        bundle = intent.extras

        // getInt and getBoolean give 0 and false for absent extras, so a launch without "type"
        // takes the list branch below.
        type = bundle!!.getInt("type")
        classtype = bundle!!.getInt("classtype")
        isNatureMusic = bundle!!.getBoolean("fromNature")

        findViewById<ImageButton>(R.id.close).setOnClickListener(this)
        findViewById<ImageButton>(R.id.share).setOnClickListener(this)

        //音乐服务
        myintent = Intent(this,PlayMusicService::class.java)

        myConnection = MyConnection()
        // BIND_AUTO_CREATE creates the service if needed; controller arrives later,
        // asynchronously, through MyConnection.
        bindService(myintent,myConnection!!, BIND_AUTO_CREATE)

        Log.e("--type",type.toString())

        // Type 3 path: after 30 ms the screen copies duration, progress, status and title from the
        // service, but only when it is bound and holds at least one track; a null controller gives
        // a size of 0 and nothing happens.
        if(type == 3){
            //不需要获取position直接更新UI
            Handler().postDelayed({
                if((controller?.getmusicsize() ?: 0)>0){
                    setAllTime(controller!!.duration)
                    findViewById<MySeekBar>(R.id.seekbar).max = controller!!.duration
                    findViewById<MySeekBar>(R.id.seekbar).progress = controller!!.currentPosition

                    if(controller!!.mediaPlayStatus ==1){
                        findViewById<ImageButton>(R.id.pausebtn).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.playbtn).visibility =  View.GONE
                    }else{

                        findViewById<ImageButton>(R.id.playbtn).visibility =  View.VISIBLE
                        findViewById<ImageButton>(R.id.pausebtn).visibility = View.GONE
                    }

                    findViewById<TextView>(R.id.mtitle).text = controller!!.name

                    // Cancelling first keeps an older ProgressTick from running alongside the new
                    // one; timer and timerTask are always set together, so timerTask is non-null
                    // here.
                    if(timer != null){
                        timer!!.cancel()
                        timerTask!!.cancel()
                    }
                    timer = Timer()
                    timerTask = ProgressTick(this)

                    // No initial delay, then repeats every 10 ms with fixed delay on the Timer's
                    // own background thread.
                    timer!!.schedule(timerTask,0,10)
                }
            },30)

        }else{
            // Default 0 starts from the first track when no position is supplied.
            position = bundle!!.getInt("position", 0)

            // The caller must supply "bean" as a serialized ArrayList<SingleClass>; a missing
            // extra fails this non-null cast.
            classes = bundle!!.getSerializable("bean") as ArrayList<SingleClass>

            // Start index goes onto the command intent before the bind below.
            myintent!!.putExtra("position",position)

            // Started as well as bound, so the service keeps running after onDestroy unbinds.
            startService(Intent(this,PlayMusicService::class.java))

            myConnection = MyConnection()
            bindService(myintent,myConnection!!, BIND_AUTO_CREATE)

            // After 20 ms, if the bound service already sits on this position, the screen copies
            // its duration, progress, status and title and restarts the ticker; when not yet bound
            // or on another track, this block does nothing and MyConnection's setup drives the
            // screen.
            Handler().postDelayed({
                if(controller?.getPosition() == position){
                    setAllTime(controller!!.duration)
                    findViewById<MySeekBar>(R.id.seekbar).max = controller!!.duration
                    findViewById<MySeekBar>(R.id.seekbar).progress = controller!!.currentPosition
                    if(controller!!.mediaPlayStatus ==1){
                        findViewById<ImageButton>(R.id.pausebtn).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.playbtn).visibility =  View.GONE
                    }else{

                        findViewById<ImageButton>(R.id.playbtn).visibility =  View.VISIBLE
                        findViewById<ImageButton>(R.id.pausebtn).visibility = View.GONE
                    }
                    findViewById<TextView>(R.id.mtitle).text = controller!!.name

                    if(timer != null){
                        timer!!.cancel()
                        timerTask!!.cancel()
                    }
                    timer = Timer()
                    timerTask = ProgressTick(this)

                    timer!!.schedule(timerTask,0,10)
                }
            },20)
        }



        // On a true value from the "noticeplay" bus, waits 10 ms, then refreshes duration,
        // progress and title and restarts the ticker when the service holds any track. The
        // observer is tied to this activity's lifecycle; controller is used with !!, so the
        // service must already be bound.
        LiveEventBus.get<Boolean>("noticeplay").observe(this, Observer<Boolean> {
            if(it){
                Handler().postDelayed({
                    if(controller!!.getmusicsize()>0){
                        setAllTime(controller!!.duration)
                        findViewById<MySeekBar>(R.id.seekbar).max = controller!!.duration
                        findViewById<MySeekBar>(R.id.seekbar).progress = controller!!.currentPosition


                        if(controller!!.currentMusic.is_vip.toDouble().toInt()==1){

                            if(MyApp.myApp!!.user_2.isvip==1){

                                findViewById<ImageButton>(R.id.pausebtn).visibility = View.VISIBLE
                                findViewById<ImageButton>(R.id.playbtn).visibility =  View.GONE
                            }else{
                                if(controller!!.currentMusic.is_audition.toDouble().toInt()==1){
                                    findViewById<ImageButton>(R.id.pausebtn).visibility = View.VISIBLE
                                    findViewById<ImageButton>(R.id.playbtn).visibility =  View.GONE

                                }else{
                                    findViewById<ImageButton>(R.id.pausebtn).visibility = View.GONE
                                    findViewById<ImageButton>(R.id.playbtn).visibility =  View.VISIBLE

                                }
                            }
                        }else{
                            findViewById<ImageButton>(R.id.pausebtn).visibility = View.VISIBLE
                            findViewById<ImageButton>(R.id.playbtn).visibility =  View.GONE

                        }

                        findViewById<TextView>(R.id.mtitle).text = controller!!.name

                        if(timer != null){
                            timer!!.cancel()
                            timerTask!!.cancel()
                        }
                        timer = Timer()
                        timerTask = ProgressTick(this)

                        timer!!.schedule(timerTask,0,10L)

                    }
                },10)
            }
        })

        // Each status change resyncs duration, progress, buttons, VIP badge and title; entering
        // status 1 also calls savePlay, so every switch into playing posts one view report.
        LiveEventBus.get<Int>("MusicPlayStatusChanged").observe(this, Observer<Int> {
            Log.e("--getstatus",it.toString())
            setAllTime(controller!!.duration)
            findViewById<MySeekBar>(R.id.seekbar).max = controller!!.duration
            findViewById<MySeekBar>(R.id.seekbar).progress = controller!!.currentPosition
            if(controller!!.mediaPlayStatus ==1){
                findViewById<ImageButton>(R.id.pausebtn).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.playbtn).visibility =  View.GONE
                savePlay()
            }else{

                findViewById<ImageButton>(R.id.playbtn).visibility =  View.VISIBLE
                findViewById<ImageButton>(R.id.pausebtn).visibility = View.GONE
            }
            if(controller!!.currentMusic.is_vip.toDouble().toInt()==1){
                findViewById<ImageView>(R.id.vipStatus).visibility = View.VISIBLE
            }else{
                findViewById<ImageView>(R.id.vipStatus).visibility = View.GONE
            }
            findViewById<TextView>(R.id.mtitle).text = controller!!.name
        })

        // throttleFirst lets the first tap through and drops further taps for 50 ms.
        RxView.clicks(findViewById<ImageButton>(R.id.playbtn))
                .throttleFirst(50, TimeUnit.MILLISECONDS)
                .subscribe {

                    // The play command goes out before the access check below; that check only
                    // decides the buttons, the ticker, savePlay and whether the VIP dialog
                    // appears.
                    myintent!!.putExtra("type",1)
                    startService(myintent)

                    // Audition tracks play for everyone, so this branch skips the VIP test.
                    if(controller!!.currentMusic.is_audition.toDouble().toInt()==1){
                        findViewById<ImageButton>(R.id.pausebtn).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.playbtn).visibility =  View.GONE

                        if(timer != null){
                            timer!!.cancel()
                            timerTask!!.cancel()
                        }
                        timer = Timer()

                        timerTask = ProgressTick(this)

                        timer!!.schedule(timerTask, 0, 10)

                        savePlay()

                    }else{
                        if(controller!!.currentMusic.is_vip.toDouble().toInt()==1){

                            // Only isvip exactly 0 gets the dialog; any other value takes the
                            // playing branch.
                            if(MyApp.myApp!!.user_2.isvip==0){
                                vipDialog = VipDialog(this)
                                vipDialog!!.show()
                                vipDialog!!.findViewById<ImageView>(R.id.close1).setOnClickListener {
                                    vipDialog!!.dismiss()
                                }
                                vipDialog!!.findViewById<TextView>(R.id.noagree).setOnClickListener {
                                    vipDialog!!.dismiss()
                                }
                                vipDialog!!.findViewById<TextView>(R.id.submit).setOnClickListener {
                                    // A signed-out user gets the "aliylogin" bus event instead of
                                    // the charge screen.
                                    vipDialog!!.dismiss()
                                    if(!MyApp.instance.isLogin()){
                                        LiveEventBus.get<Boolean>("aliylogin").post(true)
                                    }else{
                                        startActivity(Intent(this, VipChargeActivity::class.java))
                                    }
                                }
                            }else{
                                findViewById<ImageButton>(R.id.pausebtn).visibility = View.VISIBLE
                                findViewById<ImageButton>(R.id.playbtn).visibility =  View.GONE

                                if(timer != null){
                                    timer!!.cancel()
                                    timerTask!!.cancel()
                                }
                                timer = Timer()

                                timerTask = ProgressTick(this)

                                timer!!.schedule(timerTask, 0, 10)

                                savePlay()
                            }

                        }else{
                            findViewById<ImageButton>(R.id.pausebtn).visibility = View.VISIBLE
                            findViewById<ImageButton>(R.id.playbtn).visibility =  View.GONE

                            if(timer != null){
                                timer!!.cancel()
                                timerTask!!.cancel()
                            }
                            timer = Timer()

                            timerTask = ProgressTick(this)

                            timer!!.schedule(timerTask, 0, 10)

                            savePlay()
                        }
                    }

                }

        RxView.clicks(findViewById<ImageButton>(R.id.pausebtn))
                .throttleFirst(50, TimeUnit.MILLISECONDS)
                .subscribe {
                    // Buttons flip to play at once, before the service handles command 2.
                    findViewById<ImageButton>(R.id.pausebtn).visibility = View.GONE
                    findViewById<ImageButton>(R.id.playbtn).visibility =  View.VISIBLE

                    myintent!!.putExtra("type",2)
                    startService(myintent)
                }
        // Previous track, throttled to 10 ms. Both branches send command 4 and, 10 ms later,
        // refresh title and duration, reset elapsed time, set the VIP badge INVISIBLE (keeping its
        // space) when musicVIP is 0, and run checkMusicNeedShare; they differ only in step order.
        RxView.clicks(findViewById<ImageButton>(R.id.prebtn))
                .throttleFirst(10, TimeUnit.MILLISECONDS)
                .subscribe {
                    if(type == 2){
                        myintent!!.putExtra("type",4)
                        startService(myintent)
                        Handler().postDelayed({
                            findViewById<TextView>(R.id.mtitle).text = controller!!.name
                            findViewById<TextView>(R.id.protime).text = "00:00"
                            findViewById<ImageView>(R.id.vipStatus).visibility = if(controller!!.musicVIP.toDouble().toInt()==0)View.INVISIBLE else View.VISIBLE
                            setAllTime(controller!!.duration)
                            checkMusicNeedShare()
                        },10)
                    }else{
                        myintent!!.putExtra("type",4)
                        startService(myintent)

                        Handler().postDelayed({
                            findViewById<TextView>(R.id.mtitle).text = controller!!.name
                            findViewById<ImageView>(R.id.vipStatus).visibility = if(controller!!.musicVIP.toDouble().toInt()==0)View.INVISIBLE else View.VISIBLE
                            findViewById<TextView>(R.id.protime).text = "00:00"
                            setAllTime(controller!!.duration)
                            checkMusicNeedShare()
                        },10)
                    }

                }
        // Next track mirrors previous with command 5; for type 2 the title is also set once before
        // the command, so the outgoing track's name shows until the 10 ms refresh.
        RxView.clicks(findViewById<ImageButton>(R.id.nextbtn))
                .throttleFirst(10, TimeUnit.MILLISECONDS)
                .subscribe {

                    if(type == 2){
                        findViewById<TextView>(R.id.mtitle).text = controller!!.name

                        myintent!!.putExtra("type",5)
                        startService(myintent)

                        Handler().postDelayed({
                            findViewById<TextView>(R.id.mtitle).text = controller!!.name
                            findViewById<TextView>(R.id.protime).text = "00:00"
                            findViewById<ImageView>(R.id.vipStatus).visibility = if(controller!!.musicVIP.toDouble().toInt()==0)View.INVISIBLE else View.VISIBLE
                            setAllTime(controller!!.duration)
                            checkMusicNeedShare()
                            Log.e("--",controller!!.currentMusic.is_vip.toString())
                        },10)
                    }else{
                        myintent!!.putExtra("type",5)
                        startService(myintent)
                        Handler().postDelayed({
                            findViewById<TextView>(R.id.mtitle).text = controller!!.name
                            findViewById<TextView>(R.id.protime).text = "00:00"
                            findViewById<ImageView>(R.id.vipStatus).visibility = if(controller!!.musicVIP.toDouble().toInt()==0)View.INVISIBLE else View.VISIBLE
                            setAllTime(controller!!.duration)
                            checkMusicNeedShare()
                            Log.e("--",controller!!.currentMusic.is_vip.toString())
                        },10)
                    }
                }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Formats milliseconds as minutes:seconds. The GMT zone keeps the device offset out; without
     * it a +05:30 zone would add 30 minutes. Example: 65000 ms shows 01:05.
     */
    fun setCurrentTime(current:Int){
        val df = SimpleDateFormat("mm:ss")
        df.setTimeZone(TimeZone.getTimeZone("GMT+00:00"))
        findViewById<TextView>(R.id.protime).text = df.format(current)
    }

    /**
     * Same format and zone as setCurrentTime, written to the total-length label; e.g. 240000 ms
     * reads 04:00.
     */
    fun setAllTime(all:Int){
        val df = SimpleDateFormat("mm:ss")
        df.setTimeZone(TimeZone.getTimeZone("GMT+00:00"))
        findViewById<TextView>(R.id.alltime).text = df.format(all)
    }

    /**
     * Handles only close and share; the clicked view's id is matched against ids looked up from
     * the layout, and a null view throws.
     */
    override fun onClick(v: View?) {
        when(v!!.id){
            findViewById<ImageButton>(R.id.close).id ->{
                finish()
            }
            // Handlers are set again on every tap. Shares started here pass "2" to ShareSaved,
            // while the prompt in checkMusicNeedShare passes "1".
            findViewById<ImageButton>(R.id.share).id ->{
                shareDialog!!.show()
                // The WEIXIN share runs through runOnUiThread, the WEIXIN_CIRCLE share below calls
                // Social.share directly; both send the same logo bitmap, texts and Url.baseUrl
                // link.
                shareDialog!!.setToWeixinClick{
                    runOnUiThread {
                        Social.share(this,PlatformType.WEIXIN,
                                BitmapFactory.decodeResource(resources, R.mipmap.logo11),
                                "发现一个治愈系的声音，和我一起来听~",
                                    Url.baseUrl+"index/index/share",
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                "助你安然入睡~",
                                null,
                                null,ShareSaved(this@PlayMusicActivity, "2"),ShareErrorLogged,ShareCancelIgnored)
                    }
                }
                shareDialog!!.setToCircleClick {
                    Social.share(
                        this,
                        PlatformType.WEIXIN_CIRCLE,
                        BitmapFactory.decodeResource(resources, R.mipmap.logo11),
                        "发现一个治愈系的声音，和我一起来听~",
                        Url.baseUrl + "index/index/share",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        "助你安然入睡~",
                        null,
                        null,
                        ShareSaved(this, "2"),
                        ShareErrorLogged,
                        ShareCancelIgnored
                    )
                }
                shareDialog!!.findViewById<TextView>(R.id.share_cancel).setOnClickListener {
                    shareDialog!!.dismiss()
                }
            }
        }
    }

    /**
     * Type 2 auto-advance: when progress equals the seekbar max and a later track exists, position
     * moves on and preparemusic gets that track. With 3 tracks at position 1, reaching max moves
     * to 2; at position 2, which is size-1, nothing advances.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if(type == 2){
            if(progress==findViewById<MySeekBar>(R.id.seekbar).max&&position<classes.size-1){
                ++position
                singleClass = classes[position]
                runOnUiThread {
                    preparemusic(singleClass!!)
                }
            }
        }
        // Progress 0 shows play, progress equal to max shows pause; any value in between leaves
        // the buttons as they are.
        if(progress==0){
            findViewById<ImageButton>(R.id.pausebtn).visibility = View.GONE
            findViewById<ImageButton>(R.id.playbtn).visibility =  View.VISIBLE
        }else{
            if(progress==findViewById<MySeekBar>(R.id.seekbar).max){
                findViewById<ImageButton>(R.id.pausebtn).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.playbtn).visibility =  View.GONE
            }
        }
    }

    //控制seekbar拖动方法
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Both drag callbacks write the bar's own progress back to the seekbar view and send
        // nothing to the service.
        findViewById<MySeekBar>(R.id.seekbar).progress = seekBar!!.progress
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        findViewById<MySeekBar>(R.id.seekbar).progress = seekBar!!.progress
    }

    /**
     * Stops the ticker and unbinds before super.onDestroy; the started service keeps running.
     */
    override fun onDestroy() {
        timer?.cancel()
        unbindService(myConnection!!)
        super.onDestroy()
    }

    fun preparemusic(singleClass: SingleClass){
    }

    /**
     * Posts a share record with id, type and share_type. On status 1 it refreshes the user info
     * and calls setMusicAudition(1) on the bound service; other statuses and errors do nothing.
     * life(this) ties the request to this activity's lifecycle.
     */
    fun saveshare(id:String,type:String,sharetype:String){
        RxHttp.postForm("api/User/save_share")
                .add("id",id)
                .add("type",type)
                .add("share_type",sharetype)
                .asClass(Response::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .life(this)
                .subscribe({

                    if(it.status==1){

                        Log.e("--share",JSON.toJSONString(it))

                        val getMyInfoUtil = GetMyInfoUtil()
                        getMyInfoUtil.getinfo(MyInfoIgnored)

                        controller!!.setMusicAudition(1)

                    }

                },{

                })
    }

    /**
     * Gate for locked tracks: acts only when logged in, the track is VIP, the user's isvip is not
     * 1 and the track is not an audition. Users with isshare 1 get the play button forced on and a
     * dialog; agreeing opens the share dialog (tagged "1"), declining opens VipChargeActivity.
     */
    fun checkMusicNeedShare(){
        val currentMusic = controller!!.currentMusic
        if(MyApp.instance.isLogin()&&currentMusic.is_vip.toDouble().toInt()==1&&MyApp.instance.user_2.isvip!=1&&currentMusic.is_audition.toDouble().toInt()!=1){
            if(MyApp.instance.user_2.isshare.toDouble().toInt()==1){
                findViewById<ImageButton>(R.id.playbtn).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.pausebtn).visibility =  View.GONE

                val kaiTongVipDialog = KaiTongVipDialog(this)
                kaiTongVipDialog.show()
                kaiTongVipDialog.setAgreeClick {
                    kaiTongVipDialog.dismiss()
                    shareDialog!!.show()
                    shareDialog!!.setToWeixinClick {
                        runOnUiThread {
                            Social.share(this,PlatformType.WEIXIN,
                                    BitmapFactory.decodeResource(resources, R.mipmap.logo11),
                                    "发现一个治愈系的声音，和我一起来听~",
                                    Url.baseUrl+"index/index/share",
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    "助你安然入睡~",
                                    null,
                                    null,ShareSaved(this@PlayMusicActivity, "1"),ShareErrorLogged,ShareCancelIgnored)
                        }
                    }
                    shareDialog!!.setToCircleClick {
                        Social.share(
                            this,
                            PlatformType.WEIXIN_CIRCLE,
                            BitmapFactory.decodeResource(resources, R.mipmap.logo11),
                            "发现一个治愈系的声音，和我一起来听~",
                            Url.baseUrl + "index/index/share",
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            "助你安然入睡~",
                            null,
                            null,
                            ShareSaved(this, "1"),
                            ShareErrorLogged,
                            ShareCancelIgnored
                        )
                    }
                    shareDialog!!.findViewById<TextView>(R.id.share_cancel).setOnClickListener {
                        shareDialog!!.dismiss()
                    }
                }
                kaiTongVipDialog.setNoAgreeClick {
                    startActivity(Intent(this,VipChargeActivity::class.java))
                    kaiTongVipDialog.dismiss()
                }
            }else{
                // Any other isshare value shows the same dialog without resetting the buttons;
                // this repeats the VIP test but needs isvip exactly 0, while the outer test
                // accepted any value but 1.
                if(controller!!.currentMusic.is_vip.toDouble().toInt()==1&&MyApp.myApp!!.user_2.isvip==0){
                    val kaiTongVipDialog = KaiTongVipDialog(this)
                    kaiTongVipDialog.show()

                    kaiTongVipDialog.setAgreeClick {
                        kaiTongVipDialog.dismiss()
                        shareDialog!!.show()
                        shareDialog!!.setToWeixinClick{
                            runOnUiThread {
                                Social.share(this,PlatformType.WEIXIN,
                                        BitmapFactory.decodeResource(resources, R.mipmap.logo11),
                                        "发现一个治愈系的声音，和我一起来听~",
                                        Url.baseUrl+"index/index/share",
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        "助你安然入睡~",
                                        null,
                                        null,ShareSaved(this@PlayMusicActivity, "1"),ShareErrorLogged,ShareCancelIgnored)
                            }
                        }
                        shareDialog!!.setToCircleClick {
                            Social.share(
                                this,
                                PlatformType.WEIXIN_CIRCLE,
                                BitmapFactory.decodeResource(resources, R.mipmap.logo11),
                                "发现一个治愈系的声音，和我一起来听~",
                                Url.baseUrl + "index/index/share",
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                "助你安然入睡~",
                                null,
                                null,
                                ShareSaved(this, "1"),
                                ShareErrorLogged,
                                ShareCancelIgnored
                            )
                        }
                        shareDialog!!.findViewById<TextView>(R.id.share_cancel).setOnClickListener {
                            shareDialog!!.dismiss()
                        }
                    }
                    kaiTongVipDialog.setNoAgreeClick {
                        startActivity(Intent(this,VipChargeActivity::class.java))
                        kaiTongVipDialog.dismiss()
                    }
                }
            }
        }
    }

    fun savePlay(){
        val uid:String
        val user_type:Int
        if(!Config.sharedpreference!!.getString("token","")!!.toString().isNullOrEmpty()){
            user_type = 1
            uid = MyApp.myApp!!.user_2.uid
        }else{
            user_type = 2
            uid = Config.sharedpreference!!.getString("device_id","").toString()
        }

        Log.e("--", "$uid $user_type ${controller!!.currentMusic.id} $type")

        RxHttp.postForm("api/Music/save_views")
            .add("id",controller!!.currentMusic.id.toDouble().toInt())
            .add("type",type)
            .add("identification",uid)
            .add("user_type",user_type)
            .asClass(Response::class.java)
            .life(this)
            .subscribe({
                // Success and failure are only logged; no retry follows.
                Log.e("--",JSON.toJSONString(it))
            },{
                Log.e("--",JSON.toJSONString(it))
            })
    }

}
