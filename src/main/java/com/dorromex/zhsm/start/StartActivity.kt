/*
 * Shows the start layout, then opens MainActivity after a short countdown on a java.util.Timer.
 * The task runs at once and then every 1000 ms. With num at 2 it decrements at 0 s and 1 s. At 2 s
 * it finds zero, cancels the timer, starts MainActivity and finishes.
 */
package com.dorromex.zhsm.start

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.dorromex.zhsm.MainActivity
import com.dorromex.zhsm.R

import java.util.Timer
import java.util.TimerTask

class StartActivity : Activity() {
    var num = 2
    val timer = Timer()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        timer.schedule(object : TimerTask() {
            override fun run() {
                if (num > 0) {
                    num--
                } else if (num == 0) {
                    timer.cancel()
                    val intent = Intent(this@StartActivity, MainActivity::class.java)
                    this@StartActivity.startActivity(intent)
                    this@StartActivity.finish()
                }
            }
        }, 0, 1000)


    }

    override fun onDestroy() {
        // Cancelling here stops a pending tick from launching MainActivity after this screen is
        // gone.
        timer.cancel()
        super.onDestroy()
    }

}
