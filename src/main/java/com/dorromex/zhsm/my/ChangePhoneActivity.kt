package com.dorromex.zhsm.my

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.dorromex.zhsm.R

//绑定 / 更换手机号
class ChangePhoneActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_phone)
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
    }
}
