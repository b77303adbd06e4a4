/*
 * Changes the account's phone number with two server calls: the code button asks for an SMS code
 * for the typed number, and submit sends that number with the code, closing the screen on success.
 * After a code request succeeds, the button stays locked behind a 60-second CountDownTimer kept in
 * timer, and onDestroy cancels it. Network errors are dropped silently, and only a server refusal
 * shows its info text as a toast.
 */
package com.dorromex.zhsm.my

import android.os.Bundle
import android.os.CountDownTimer
import androidx.appcompat.app.AppCompatActivity
import com.dorromex.zhsm.R
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.utils.ToastUtils
import com.rxjava.rxlife.life
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_change_phone.*
import rxhttp.RxHttp

//绑定 / 更换手机号：新号码收到的验证码提交后，SafeActivity 在 onResume 里显示新号码
class ChangePhoneActivity : AppCompatActivity() {

    /**
     * Null until the first code request succeeds, then replaced on each later success.
     */
    var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_phone)
        back.setOnClickListener { finish() }
        getcode.setOnClickListener {
            RxHttp.postForm("api/Sms/sendCode")
                .add("mobile", editphone.text.toString())
                .add("type", "2")
                .asClass(Response::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .life(this)
                .subscribe({
                    // Status 1 means the code was sent, so only then is the button locked and the
                    // countdown started.
                    if (it.status == 1) {
                        getcode.isEnabled = false
                        // Stops a countdown that is still running, so two timers never write the
                        // button label at once.
                        timer?.cancel()
                        timer = object : CountDownTimer(60000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                // Shows the whole seconds left; for example, 42,300 ms remaining
                                // shows "42s".
                                getcode.text = "${millisUntilFinished / 1000}s"
                            }

                            // When the countdown ends, the button is enabled again and gets back
                            // its request label.
                            override fun onFinish() {
                                getcode.isEnabled = true
                                getcode.text = "获取验证码"
                            }
                        }.start()
                    } else {
                        ToastUtils.showShort(it.info)
                    }
                }, {
                })
        }
        submit.setOnClickListener {
            RxHttp.postForm("api/User/change_phone")
                .add("mobile", editphone.text.toString())
                .add("code", editcode.text.toString())
                .asClass(Response::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .life(this)
                .subscribe({
                    if (it.status == 1) {
                        // The new number reaches the screen that opened this one through that
                        // screen's own refresh, so this screen only has to close.
                        finish()
                    } else {
                        ToastUtils.showShort(it.info)
                    }
                }, {
                })
        }
    }

    override fun onDestroy() {
        // Cancelled before teardown so that no further tick writes to the destroyed views.
        timer?.cancel()
        super.onDestroy()
    }
}
