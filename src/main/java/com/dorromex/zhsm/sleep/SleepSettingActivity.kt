/*
 * Runs the sleep-alarm settings screen, showing the sleep target, pre-wake window, ringtone name,
 * music volume and a wake switch. The sleep target, pre-wake delay and wake switch are each saved
 * by posting one field to save_clock_setting. When the server answers with status 1, getMyInfo
 * reloads the profile. That reload rewrites the labels and the fields targethour, targetminuts and
 * awakentime, which the dialogs read the next time they open. The screen must be started with the
 * extras "awaken", "hour" and "minute", or the non-null assertions on bundle throw.
 */
package com.dorromex.zhsm.sleep

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.fastjson.JSON
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.RingTimeDialog
import com.dorromex.zhsm.dialog.SleepTargetDialog
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.utils.HttpResult
import com.dorromex.zhsm.utils.HttpUtils
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.utils.Url
import com.dorromex.zhsm.widget.WheelView
import com.rxjava.rxlife.life

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.text.SimpleDateFormat

import okhttp3.FormBody

import rxhttp.RxHttp

class SleepSettingActivity : AppCompatActivity() {
    var ringTimeDialog: RingTimeDialog?=null
    var targetDialog: SleepTargetDialog?=null
    var bundle: Bundle?=null
    var ids=arrayListOf("alarm1.mp3","alarm2.mp3","zhudi3.mp3","minglianglingsheng4.mp3","xuanyue5.mp3","ningjingkongling6.mp3","lingchendaolin7.mp3"
        ,"qinglinglingsheng8.mp3","wenroulingsheng9.mp3","rouheziran10.mp3","fengling11.mp3")
    /**
     * ids and names line up by position; names is indexed by the server's clock_ringing value, so
     * that value must be 0 to 10.
     */
    var names=arrayListOf("闹钟1","闹钟2","竹笛","明亮铃声","弦乐","宁静空灵","清晨到临","轻灵铃声","温柔铃声","柔和自然","风铃")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_setting)
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        ringTimeDialog= RingTimeDialog(this)
        bundle = intent.extras
        // The wake-window label shows the passed text at first, until getMyInfo's reply replaces
        // it through setAwaken.
        findViewById<TextView>(R.id.awaken_hint).text = bundle!!.getString("awaken")
        getMyInfo()
        findViewById<RelativeLayout>(R.id.target).setOnClickListener {
            targetDialog= SleepTargetDialog(this)
            targetDialog!!.show()
            targetDialog!!.setHour(targethour)
            targetDialog!!.setMinuts(targetminuts+1)
            targetDialog!!.setSubmitClick {
                var hour_num=targetDialog!!.hour
                Log.e("--hour:",targetDialog!!.hour.toString())
                findViewById<TextView>(R.id.sleeptime).text=targetDialog!!.hour.toDouble().toInt().toString()+"小时"+targetDialog!!.second.toDouble().toInt()+"分";editSleepTarget(hour_num.toString(),targetDialog!!.second)
            }
        }
        findViewById<RelativeLayout>(R.id.ringtime).setOnClickListener {

            ringTimeDialog!!.show()
            // Maps the stored delay in minutes to wheel index 0 to 3; any other value leaves the
            // wheel's selection as it was.
            when(awakentime){
                0,15,30,45->{
                when(awakentime){
                    0->{ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).seletion=0} //禁用
                    15->{    ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).seletion=1}
                    30->{    ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).seletion=2}
                    45->{    ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).seletion=3}
                }
                }
            }

            ringTimeDialog!!.setSubmitClick {
                var time=""
                // Turns the wheel label back into minutes and also updates awakentime, so the
                // wheel is preselected correctly next time even before the server reply.
                when(ringTimeDialog!!.time){
                    "禁用"->{time="0";awakentime=0}
                    "15分钟"->{time="15";awakentime=15}
                    "30分钟"->{time="30";awakentime=30}
                    "45分钟"->{time="45";awakentime=45}
                }
                editAwaken(time)
                val format= SimpleDateFormat("HH:mm")
                // wake_up_time is read as seconds and multiplied by 1000 for milliseconds, then
                // formatted in the default time zone; a missing dictionary or key throws.
                var wakeTime=format.format(MyApp.instance.getSleepDic()!!.get("wake_up_time")!!*1000)
                setAwaken(wakeTime.substringBefore(":"),wakeTime.substringAfter(":"),time)
            }
        }
        findViewById<RelativeLayout>(R.id.rings).setOnClickListener {
            startActivity(Intent(this, SleepRingActivity::class.java))
        }
        // The bar spans 0 to the music stream's maximum and starts at the current level; every
        // progress change, including ones not made by the user, sets the stream volume with no
        // flags.
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        var currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        findViewById<SeekBar>(R.id.seekbar).max=maxVolume
        findViewById<SeekBar>(R.id.seekbar).progress=currentVolume
        findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        // Selected sends "1" and unselected sends "2", the same codes getMyInfo reads back into
        // the switch; the switch flips before the request is answered.
        findViewById<TextView>(R.id.switch_awake).setOnClickListener {
            if (findViewById<TextView>(R.id.switch_awake).isSelected){
                findViewById<TextView>(R.id.switch_awake).isSelected=false
                editSwitchAwake("2")
            }else{
                findViewById<TextView>(R.id.switch_awake).isSelected=true
                editSwitchAwake("1")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        getMyInfo()
        // Shows the ring name held by MyApp right away, and getMyInfo's reply later overwrites it
        // with the server value; on first launch the profile is fetched by both onCreate and
        // onResume.
        findViewById<TextView>(R.id.ringname).text=names.get(MyApp.instance.user_2.clock_ringing.toDouble().toInt())
    }

    /**
     * Builds "start-end", where start is the wake time minus time minutes, or shows only the wake
     * time when time is 0. Because time is at most 45, at most one hour is borrowed. Example: hour
     * "07", second "10", time "30" takes the borrow branch and gives "06:40-07:10".
     */
    fun setAwaken(hour:String,second:String,time:String){
        if (time.toInt()==0){
            findViewById<TextView>(R.id.awaken_hint).text=hour+":"+second
            return
        }
        if ((second.toInt())-(time.toInt())<0){
            // Hour 0 wraps through (−1+24)%24 to 23, so "00", "10" with time "15" becomes
            // "23:55-00:10"; hours below 10 get a leading zero.
            var temp1=if (hour.toInt()-1<10) (if (((hour.toInt()-1)+24)%24 <10) "0"+(((hour.toInt()-1)+24)%24).toString() else (((hour.toInt()-1)+24)%24).toString()) else (hour.toInt()-1).toString()
            var temp2=if ((second.toInt()+60)-(time.toInt()) <10) "0"+((second.toInt()+60)-(time.toInt())).toString() else ((second.toInt()+60)-(time.toInt())).toString()
            findViewById<TextView>(R.id.awaken_hint).text=temp1+":"+temp2+"-"+hour+":"+second  }
        else if ((second.toInt())-(time.toInt())>=0){
            // No borrow is needed here. Example: "07", "45" with time "15" gives "07:30-07:45";
            // the end part always reuses the strings exactly as passed.
            var temp1=if ((hour.toInt())<10) "0"+(hour.toInt()).toString() else (hour.toInt()).toString()
            var temp2=if ((second.toInt())-(time.toInt()) <10) "0"+((second.toInt())-(time.toInt())).toString() else ((second.toInt())-(time.toInt())).toString()
            findViewById<TextView>(R.id.awaken_hint).text=temp1+":"+temp2+"-"+hour+":"+second
        }
    }

    /**
     * Pre-wake delay in minutes, with 0 meaning disabled; targethour and targetminuts keep these
     * defaults until getMyInfo fills them.
     */
    var awakentime=0 //延迟
    var isawake=2
    var targethour=8
    var targetminuts=1
    /**
     * The request is tied to this activity's lifecycle; the dialog closes only on status 1, and
     * errors are ignored, so a failed save leaves the dialog open.
     */
    fun editSleepTarget(hour:String,second:String){
         RxHttp.postForm("api/User_sleep/save_clock_setting")
            .add("sleep_hour",hour)
            .add("sleep_minute",second)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this@SleepSettingActivity)
            .subscribe({
                if (it.status==1){
                    targetDialog!!.dismiss()
                    getMyInfo()
                }
            },{})
    }
    /**
     * Works like editSleepTarget, but saves only the awaken delay and closes the ring-time dialog
     * on success.
     */
    fun editAwaken(time:String){
        RxHttp.postForm("api/User_sleep/save_clock_setting")
            .add("awaken",time)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this@SleepSettingActivity)
            .subscribe({
                if (it.status==1){
                    ringTimeDialog!!.dismiss()
                    getMyInfo()
                }
            },{})
    }
    /**
     * A non-1 status or an error is only logged, and getMyInfo is not called in either case.
     */
    fun editSwitchAwake(is_awake:String){
        RxHttp.postForm("api/User_sleep/save_clock_setting")
            .add("is_awake",is_awake)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this@SleepSettingActivity)
            .subscribe({
                if (it.status==1){
                    getMyInfo()
                }else{
                    Log.e("--",it.toString())
                }
            },{    Log.e("--",it.toString())})
    }

    /**
     * Sends the stored token to api/User/my, parses the outer HttpResult, then parses its data as
     * MyInfo.
     */
    fun getMyInfo() {
        HttpUtils().request(Url.baseUrl + "api/User/my", FormBody.Builder()
                .add("token", Config.sharedpreference!!.getString("token", "").toString())
                .build()
        ) {
            var httpResult = JSON.parseObject(it, HttpResult::class.java)
            var myInfo = JSON.parseObject(httpResult.data.toString(), MyInfo::class.java)
            // UI updates are wrapped in runOnUiThread, so they run on the main thread whichever
            // thread delivers the callback.
            runOnUiThread {
                findViewById<TextView>(R.id.sleeptime).text =
                    myInfo.sleep_hour.toInt().toString() + "小时" + myInfo.sleep_minute.toDouble().toInt()+"分"
                targethour=myInfo.sleep_hour.toInt()
                targetminuts=myInfo.sleep_minute.toInt()
                awakentime=myInfo.awaken.toDouble().toInt()
                // The window uses the hour and minute from the intent extras, not the server's
                // wake time; only the delay comes from the reply.
                setAwaken(bundle!!.getString("hour")!!,bundle!!.getString("minute")!!,myInfo.awaken.toDouble().toInt().toString())
                // Any isawake value other than 1 or 2 leaves the switch unchanged.
                if (myInfo.isawake.toInt()==1){
                    findViewById<TextView>(R.id.switch_awake).isSelected=true
                }else if (myInfo.isawake.toInt()==2){
                    findViewById<TextView>(R.id.switch_awake).isSelected=false
                }
                findViewById<TextView>(R.id.ringname).text=names.get(myInfo.clock_ringing.toInt())
            }
        }
    }

}
