/*
 * Turns a broadcast's "type" extra into ring control: "ring" posts true on the "play" event
 * channel and starts RingService with type 0, while "stop" posts false and starts it with type 1.
 */
package com.dorromex.zhsm.sleep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.zhsm.play.RingService

class RingReceiver : BroadcastReceiver() {


    override fun onReceive(context: Context?, intent: Intent?) {

        Log.e("--receiver", "响铃receiver${intent!!.getStringExtra("type")}")
        if (intent.getStringExtra("type") == "ring") {
            LiveEventBus.get<Boolean>("play").post(true)
            val intent = Intent(context, RingService::class.java)
            intent.putExtra("type", 0)
            context!!.startService(intent)
        }
        // Any other or missing type matches neither branch, so the broadcast is ignored.
        if (intent.getStringExtra("type") == "stop") {
            LiveEventBus.get<Boolean>("play").post(false)
            val intent = Intent(context, RingService::class.java)
            intent.putExtra("type", 1)
            context!!.startService(intent)
        }

    }
}
