/*
 * Plays the chosen alarm sound in a loop as a started service, driven by the "type" extra: 0
 * replaces any player with a fresh looping one, and 1 stops it; the player is freed in onDestroy.
 */
package com.dorromex.zhsm.play

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import com.dorromex.zhsm.base.Config

class RingService : Service() {
    var mediaPlayer: MediaPlayer? = null
    override fun onCreate() {
        super.onCreate()
        mediaPlayer = MediaPlayer()
    }

    override fun onBind(intent: Intent): IBinder {
        return Finder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent!!.getIntExtra("type", 0)) {
            0 -> {
                // The old player is released first, so each new start leaves only one player
                // holding audio resources.
                if (mediaPlayer != null) {
                    mediaPlayer!!.stop()
                    mediaPlayer!!.release()
                }
                mediaPlayer = MediaPlayer()
                // Falls back to "alarm1.mp3" when no ring is stored; the value names a file in the
                // app's assets.
                val ring = Config.sharedpreference!!.getString("ring", "alarm1.mp3")!!
                assets.openFd(ring).use { mediaPlayer!!.setDataSource(it) }
                mediaPlayer!!.prepare()
                mediaPlayer!!.isLooping = true
                mediaPlayer!!.start()
            }
            1 -> mediaPlayer!!.stop()
        }
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        mediaPlayer?.release()
        super.onDestroy()
    }

    inner class Finder : Binder()
}
