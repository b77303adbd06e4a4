/*
 * Lets the user switch two notification fields; each toggle posts its new value, "1" or "0", to
 * the user-edit endpoint. The switches start from the cached user, and their listeners are
 * attached only afterwards, so setting the initial state sends nothing. When the server refuses or
 * the request fails, the switch is flipped back, with reverting set so that the flip does not post
 * again.
 */
package com.dorromex.zhsm.my

import android.os.Bundle
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.utils.GetMyInfoUtil
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.utils.ToastUtils
import com.rxjava.rxlife.life
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_notify_set.*
import rxhttp.RxHttp

//通知设置：每个开关改一个字段，保存后刷新本地用户信息；保存失败时开关退回原状态
class NotifySetActivity : AppCompatActivity() {
    var reverting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify_set)
        back.setOnClickListener { finish() }
        val user = MyApp.instance.user_2
        // A value that parses to 1.0 ("1" or "1.0") turns the switch on, and any other value,
        // including non-numeric text, leaves it off.
        sysnotice.isChecked = user.sys_notice.toDoubleOrNull() == 1.0
        sleepnotice.isChecked = user.sleep_notice.toDoubleOrNull() == 1.0
        sysnotice.setOnCheckedChangeListener { button, isChecked -> if (!reverting) editNotice("sys_notice", isChecked, button) }
        sleepnotice.setOnCheckedChangeListener { button, isChecked -> if (!reverting) editNotice("sleep_notice", isChecked, button) }
    }

    fun editNotice(field: String, on: Boolean, button: CompoundButton) {
        RxHttp.postForm("api/User/edit_user")
            .add(field, if (on) "1" else "0")
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({ response ->
                if (response.status == 1) {
                    // After a successful save, the user info is fetched again so the cached copy
                    // matches the server, and the result is ignored.
                    GetMyInfoUtil().getinfo { }
                } else {
                    ToastUtils.showShort(response.info)
                    // The switch goes back to the state it had before the user tapped it, that is
                    // !on.
                    revert(button, on)
                }
            }, { //网络请求失败
                revert(button, on)
            })
    }

    fun revert(button: CompoundButton, on: Boolean) {
        // The flag is true only during the programmatic flip, so the listeners skip it and no
        // request loops back.
        reverting = true
        button.isChecked = !on
        reverting = false
    }
}
