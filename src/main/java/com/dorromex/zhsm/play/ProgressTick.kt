/*
 * Keeps the playback screen in step with the player on a timer: each run copies the controller's
 * position into the time label and seek bar, and posts position and duration on the "mpro" bus
 * channel.
 */
package com.dorromex.zhsm.play

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.zhsm.R
import com.dorromex.zhsm.utils.MySeekBar
import java.util.TimerTask

// Pushes the current playback position to the seek bar and to "mpro" subscribers.
class ProgressTick internal constructor(private val activity: PlayMusicActivity): TimerTask() {
    override fun run() {
        // TimerTask runs on the timer's background thread, so view updates are posted to the UI
        // thread.
        activity.runOnUiThread {
            activity.setCurrentTime(activity.controller!!.currentPosition)
            activity.findViewById<MySeekBar>(R.id.seekbar).progress = activity.controller!!.currentPosition
            val map = HashMap<String, Any>().apply {
                put("current", activity.controller!!.currentPosition)
                put("all", activity.controller!!.duration)
            }
            LiveEventBus.get<HashMap<String, Any>>("mpro").post(map)
        }
    }
}
