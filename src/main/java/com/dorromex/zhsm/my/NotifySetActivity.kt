package com.dorromex.zhsm.my

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.utils.GetMyInfoUtil
import com.dorromex.zhsm.utils.Response
import com.rxjava.rxlife.life
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_notify_set.*
import rxhttp.RxHttp

//通知设置：每个开关改一个字段，保存后刷新本地用户信息
class NotifySetActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify_set)
        back.setOnClickListener { finish() }
        val user = MyApp.instance.user_2
        sysnotice.isChecked = user.sys_notice.toDoubleOrNull() == 1.0
        sleepnotice.isChecked = user.sleep_notice.toDoubleOrNull() == 1.0
        sysnotice.setOnCheckedChangeListener { _, isChecked -> editNotice("sys_notice", isChecked) }
        sleepnotice.setOnCheckedChangeListener { _, isChecked -> editNotice("sleep_notice", isChecked) }
    }

    fun editNotice(field: String, on: Boolean) {
        RxHttp.postForm("api/User/edit_user")
            .add(field, if (on) "1" else "0")
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({ response ->
                if (response.status == 1) {
                    GetMyInfoUtil().getinfo { }
                }
            }, { //网络请求失败

            })
    }
}
