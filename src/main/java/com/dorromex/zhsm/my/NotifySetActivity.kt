package com.dorromex.zhsm.my

import android.os.Bundle
import android.widget.ImageView
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R

//通知设置（只显示）
class NotifySetActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify_set)
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        val user = MyApp.instance.user_2
        findViewById<Switch>(R.id.sysnotice).isChecked = user.sys_notice.toDoubleOrNull() == 1.0
        findViewById<Switch>(R.id.sleepnotice).isChecked = user.sleep_notice.toDoubleOrNull() == 1.0
    }
}
