/*
 * Drives a phone-number login screen. One button requests an SMS code and starts a 60-second
 * countdown on that button; the other posts the phone number and code and, on success, stores the
 * returned user and token. The countdown runs on a java.util.Timer thread, decrements the shared
 * count field and hops to the UI thread to redraw the button, and onDestroy cancels the timer.
 * Login is refused until the agreement checkbox is selected, and both requests are tied to the
 * activity lifecycle through life(this).
 */
package com.dorromex.zhsm.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.fastjson.JSON
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.login.bean.UserInfo
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.utils.ToastUtils
import com.dorromex.zhsm.utils.Url
import com.dorromex.zhsm.web.WebActivity
import com.rxjava.rxlife.life

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_login1.*

import rxhttp.RxHttp

class LoginActivity1 : AppCompatActivity(), View.OnClickListener {

    /**
     * Seconds left in the code countdown. It is decremented before each display, so the first tick
     * shows 59s, and it is reset to 60 once it reaches 0.
     */
    var count = 60
    /**
     * Created on each successful code request and cancelled either when count reaches 0 or in
     * onDestroy.
     */
    var timer: Timer? = null
    var timerTask: TimerTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login1)

        getcode.setOnClickListener(this)
        login.setOnClickListener(this)

        // The selected state set here is what the login branch reads as acceptance of the
        // agreements.
        checkbox.setOnClickListener {
            if (checkbox.isSelected) {
                checkbox.isSelected = false
            } else {
                checkbox.isSelected = true
            }
        }

        // Both agreement links open WebActivity with a title and a URL built on Url.baseUrl; only
        // the id query parameter differs.
        usetiaokuan.setOnClickListener {
            startActivity(
                Intent(this, WebActivity::class.java)
                    .putExtra("title", "使用条款")
                    .putExtra("url", Url.baseUrl + "index/index/agreement?id=1")
            )
        }

        private_.setOnClickListener {
            startActivity(
                Intent(this, WebActivity::class.java)
                    .putExtra("title", "隐私政策")
                    .putExtra("url", Url.baseUrl + "index/index/agreement?id=2")
            )
        }

    }

    override fun onDestroy() {
        // Stops further ticks so the timer task no longer posts view updates after the activity is
        // destroyed.
        timer?.cancel()
        super.onDestroy()
    }

    override fun onClick(v: View) {
        when (v) {
            getcode -> {
                // Sends the typed number with type "1", parses the reply into Response and
                // delivers it on the main thread.
                RxHttp.postForm("api/Sms/sendCode")
                    .add("mobile", editphone.text.toString())
                    .add("type", "1")
                    .asClass(Response::class.java)
                    .observeOn(AndroidSchedulers.mainThread())
                    .life(this)
                    .subscribe({
                        Log.e("--", JSON.toJSONString(it))
                        // Status 1 starts the countdown; any other status shows the server's info
                        // text.
                        if (it.status == 1) {
                            timer = Timer()
                            timerTask = object : TimerTask() {
                                override fun run() {
                                    // Runs on the timer thread, so the view changes are posted to
                                    // the UI thread below.
                                    count--
                                    runOnUiThread {
                                        // With ticks at 0, 1000, 2000 ms and so on, the 59th tick
                                        // leaves count at 1 and shows "1s". The 60th tick takes
                                        // count to 0 and re-enables the button, so it stays
                                        // disabled for about 59 seconds.
                                        if (count > 0) {
                                            getcode.setEnabled(false)
                                            getcode.setBackgroundResource(0)
                                            getcode.text = "${count}s"
                                        } else {
                                            // countdown finished: stop ticking so the button stays enabled
                                            timer?.cancel()
                                            getcode.setEnabled(true)
                                            getcode.setBackgroundResource(R.drawable.login_button_shape)
                                            getcode.text = "获取验证码"
                                            count = 60
                                        }
                                    }
                                }
                            }
                            // A zero delay and a 1000 ms period make the button change immediately
                            // after a successful request.
                            timer!!.schedule(timerTask!!, 0, 1000)
                        } else {
                            ToastUtils.showShort(it.info)
                        }
                    }, {

                    })
            }
            login -> {
                // Returns before any request is made while the checkbox is unselected.
                if (!checkbox.isSelected) {
                    ToastUtils.showShort("请阅读并同意《使用条款》和《隐私政策》")
                    return
                }
                RxHttp.postForm("api/Login/mobileCodeLogin")
                    .add("mobile", editphone.text.toString())
                    .add("code", editcode.text.toString())
                    .asClass(Response::class.java)
                    .observeOn(AndroidSchedulers.mainThread())
                    .life(this)
                    .subscribe({
                        if (it.status == 1) {
                            val dataString = JSON.toJSONString(it.data)
                            // Re-serializes data to JSON and renames keys such as is_vip to isvip
                            // so they match UserInfo's property names before parsing. The renaming
                            // is plain text replacement over the whole JSON string.
                            val userinfo = JSON.parseObject(
                                dataString.replace("is_vip", "isvip").replace("is_vip", "isvip")
                                    .replace("is_awake", "isawake")
                                    .replace("is_audition", "isaudition")
                                    .replace("is_share", "isshare"), UserInfo::class.java
                            )
                            Log.e("--", userinfo.token)
                            // Writes the token and the full user object as JSON through
                            // Config.editor, then commits both before the screen closes.
                            Config.editor!!.putString("token", userinfo.token)
                            Config.editor!!.putString("user", JSON.toJSONString(userinfo))
                            Config.editor!!.commit()
                            // Posts true on the "refreshinfo" LiveEventBus channel for its
                            // subscribers, then finishes this activity.
                            LiveEventBus.get<Boolean>("refreshinfo").post(true)
                            finish()
                        } else {
                            ToastUtils.showShort(it.info)
                        }
                    }, {

                    })

            }
        }
    }
}
