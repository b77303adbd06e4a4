/*
 * Runs background audio playback for a list of SingleClass tracks. Control comes from a bound
 * Finder and from onStartCommand intents whose integer "type" extra selects play (1), pause (2),
 * stop (3), previous (4) or next (5). Notification buttons send broadcasts that PlayMusicReceiver
 * turns back into such intents, so button clicks and bound calls share musics, position,
 * playStatus, mediaPlayer and customview. Track changes go through preparemusic, whose prepared
 * callback calls play() to apply the VIP and audition checks before starting. State changes are
 * posted on LiveEventBus channels, and showNotification must run before setMusics, which
 * dereferences notificationManager and notification with !!.
 */
package com.dorromex.zhsm.play

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.alibaba.fastjson.JSON
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.nature.bean.SingleClass
import com.luck.picture.lib.tools.ToastUtils

import java.net.HttpURLConnection
import java.net.URL

class PlayMusicService : Service() {
    /**
     * Current play queue. setMusics replaces it with the caller's list rather than appending, and
     * every unguarded musics[position] read assumes position is a valid index into it.
     */
    var musics = arrayListOf<SingleClass>()
    var position = 0//当前播放的位置
    /**
     * Player state code: 1 after start, 2 after pause or when the queue advances, 3 initially and
     * after stop with reset. Bound clients read it through Finder.
     */
    var playStatus = 3
    /**
     * One fixed id for every notify call, so each call replaces the single player notification
     * instead of adding another.
     */
    val NOTIFICATION_ID = 23432432
    /**
     * Stays null until showNotification runs. Paths that use ?. or a null check skip the refresh
     * before then, while paths that use !! require it to be set.
     */
    var notificationManager: NotificationManager? = null
    var notification: Notification? = null
    /**
     * Shared button layout for the notification. Methods change its title, button visibility and
     * cover, then re-post notification under NOTIFICATION_ID to show the change.
     */
    var customview: RemoteViews? = null
    /**
     * Message 1 shows the pause button, 2 shows the play button, and 3 also refreshes title and
     * cover.
     */
    var handler: Handler? = null
    var playMusicReceiver: PlayMusicReceiver? = null
    var mediaPlayer: MediaPlayer? = null
    var isvip = false
    /**
     * When true, the completion listener prepares the current track again instead of advancing the
     * queue.
     */
    var isnature = false
    var onCompletionListener: MediaPlayer.OnCompletionListener? = null

    override fun onStart(intent: Intent?, startId: Int) {
        super.onStart(intent, startId)
    }

    /**
     * A new Finder is built on each call, but every Finder reads and writes the same service
     * fields.
     */
    override fun onBind(intent: Intent): IBinder? {
        return Finder()
    }

    /**
     * Bound-client API. Most members dereference mediaPlayer with !!, which onCreate sets before
     * any bind is served.
     */
    inner class Finder : Binder() {
        /**
         * Both values are in milliseconds as MediaPlayer reports them, and setProgress seeks in
         * the same unit.
         */
        val duration: Int
            get() = mediaPlayer!!.duration

        val currentPosition: Int
            get() = mediaPlayer!!.currentPosition

        fun setProgress(i: Int) {
            mediaPlayer!!.seekTo(i)
        }

        /**
         * name, musicVIP and currentMusic guard the index and fall back to "", "0" or an empty
         * SingleClass when position is past the end, e.g. an empty queue with position 0.
         */
        val name: String get() {
            if (position < musics.size)
                return musics[position].name
            else return ""
        }

        fun setLoop(isloop: Boolean) {
            mediaPlayer!!.isLooping = isloop
        }

        fun setIsNatureMusic(isbool: Boolean) {
            isnature = isbool
        }

        fun getmusicsize(): Int {
            return musics.size
        }

        fun getPosition(): Int {
            return position
        }

        val musicVIP: String
            get() = if (position < musics.size)
                musics[position].is_vip
            else "0"

        val currentMusic: SingleClass get() {
            if (position < musics.size)
                return musics[position]
            else return SingleClass()
        }

        /** 音频状态 是否处于播放或暂停*/
        fun getPlayStatus(): Boolean {
            // Only the stopped code 3, which is also the initial value, yields false.
            if (playStatus == 1 || playStatus == 2) {
                return true
            }
            return false
        }

        val mediaPlayStatus: Int get() {
            return playStatus
        }

        /**
         * Returns "" whenever the player is not playing, so a paused track reports no id.
         */
        val currentPlayingAudioId: String get() {
            return if (mediaPlayer!!.isPlaying) musics[position].audio_id else ""
        }

        fun setMusicAudition(isauditon: Int) {
            musics[position].is_audition = isauditon.toString()
        }

        /**
         * Passing false does nothing; it never removes a posted notification.
         */
        fun shownotice(isbool: Boolean) {
            if (isbool) {
                showNotification()
            }
        }

        /**
         * When both lists have items and the requested track has the current track's audio_id, the
         * old list and position are kept and playback is not restarted. Otherwise the queue and
         * index are replaced, the new track is prepared, and the title, cover and notification are
         * refreshed. pos must be a valid index into sources.
         */
        fun setMusics(sources: ArrayList<SingleClass>, pos: Int) {
            if (sources.size > 0 && musics.size > 0) {
                val sc1 = musics[position]
                val sc2 = sources[pos]
                if (sc1.audio_id != sc2.audio_id) {
                    musics = sources
                    position = pos
                    if (sources.size > 0) {
                        // Preparation is asynchronous; playback starts only when the prepared
                        // listener calls the outer play().
                        preparemusic(sources[pos].sound_url)
                        customview!!.setTextViewText(R.id.m_title, musics[position].name)
                        if (!musics[position].image.isNullOrEmpty()) {
                            ServiceInBackGround().execute(musics[position].image)
                        }
                        // Re-posting under the same id redraws the notification with the new
                        // title.
                        notificationManager!!.notify(NOTIFICATION_ID, notification!!)
                    }

                }
            } else {

                // Reached when either list is empty. An empty sources clears the queue without
                // touching the player.
                musics = sources
                position = pos
                if (sources.size > 0) {
                    preparemusic(sources[pos].sound_url)
                    customview!!.setTextViewText(R.id.m_title, musics[position].name)
                    if (!musics[position].image.isNullOrEmpty()) {
                        ServiceInBackGround().execute(musics[position].image)
                    }
                    notificationManager!!.notify(NOTIFICATION_ID, notification!!)
                }

            }
            Log.e("--servicelist", "${JSON.toJSONString(sources)} $position")
        }

        /**
         * Reads only the track flags, not the user's membership, so a VIP track counts as playable
         * even for a non-member. Flags must be numeric strings; "1" and "1.0" both count as 1.
         */
        fun canplay(): Boolean {
            return if (musics[position].is_audition.toDouble().toInt() == 1) {
                true
            } else musics[position].is_vip.toDouble().toInt() == 1
        }

        /**
         * Starts the already prepared player without preparing it again. Audition tracks start
         * regardless of membership. VIP tracks need MyApp's user_2.isvip == 1, otherwise "isvip"
         * false is posted and nothing starts. Free tracks (is_vip 0) start, and any other is_vip
         * value changes nothing.
         */
        fun play() {
            if (musics[position].is_audition.toDouble().toInt() == 1) {
                mediaPlayer!!.start()
                playStatus = 1
                customview!!.setTextViewText(R.id.title, musics[position].name)
                customview!!.setViewVisibility(R.id.m_pause, View.VISIBLE)
                customview!!.setViewVisibility(R.id.m_play, View.GONE)
                notificationManager!!.notify(NOTIFICATION_ID, notification)
                LiveEventBus.get<Int>("MusicPlayStatusChanged").post(1)
            } else if (musics[position].is_vip.toDouble().toInt() == 1) {
                if (MyApp.myApp!!.user_2.isvip == 1) {
                    mediaPlayer!!.start()
                    playStatus = 1
                    customview!!.setTextViewText(R.id.title, musics[position].name)
                    customview!!.setViewVisibility(R.id.m_pause, View.VISIBLE)
                    customview!!.setViewVisibility(R.id.m_play, View.GONE)
                    notificationManager!!.notify(NOTIFICATION_ID, notification)
                    LiveEventBus.get<Int>("MusicPlayStatusChanged").post(1)
                } else {
                    // Tells listeners the user lacks membership; the status post that follows lets
                    // the UI reset its play button.
                    LiveEventBus.get<Boolean>("isvip").post(false)
                    if (musics[position].is_audition.toDouble().toInt() == 1) {
                        LiveEventBus.get<Int>("MusicPlayStatusChanged").post(1)
                    } else {
                        LiveEventBus.get<Int>("MusicPlayStatusChanged").post(2)
                    }

                }
            } else if (musics[position].is_vip.toDouble().toInt() == 0) {
                mediaPlayer!!.start()
                playStatus = 1
                customview!!.setTextViewText(R.id.title, musics[position].name)
                customview!!.setViewVisibility(R.id.m_pause, View.VISIBLE)
                customview!!.setViewVisibility(R.id.m_play, View.GONE)
                notificationManager!!.notify(NOTIFICATION_ID, notification)
                LiveEventBus.get<Int>("MusicPlayStatusChanged").post(1)
            }

        }

        /**
         * Does nothing unless the player is currently playing, so playStatus keeps its value
         * otherwise.
         */
        fun pause() {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
                playStatus = 2
                LiveEventBus.get<Int>("MusicPlayStatusChanged").post(2)
            }

        }
    }


    override fun onCreate() {
        super.onCreate()
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setOnErrorListener(ErrorsSwallowed())
        // When isnature is set, the current URL is prepared again, so the track repeats. Otherwise
        // the queue advances one step unless it is at the last index. With 3 tracks, finishing
        // index 1 moves to index 2, while finishing index 2 only posts status 2.
        mediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                Log.e("--isnature", isnature.toString())
                if (position < musics.size - 1 || isnature) {
                    if (isnature) {
                        preparemusic(musics[position].sound_url)
                    }
                    if (!isnature) {
                        // The advance runs 10 ms later through a Handler on the current thread's
                        // looper. The block sets status 2 and shows the play button; the prepared
                        // callback switches to 1 once the next track starts.
                        Handler().postDelayed({
                            position++
                            preparemusic(musics[position].sound_url)
                            customview!!.setViewVisibility(R.id.m_play, View.VISIBLE)
                            customview!!.setViewVisibility(R.id.m_pause, View.GONE)
                            if (notificationManager != null) {
                                notificationManager!!.notify(NOTIFICATION_ID, notification)
                            }
                            playStatus = 2
                            LiveEventBus.get<Int>("MusicPlayStatusChanged").post(2)
                        }, 10)
                    }

                } else if (position == musics.size - 1) {
                    LiveEventBus.get<Int>("MusicPlayStatusChanged").post(2)
                }
            }

        })
        customview = RemoteViews(packageName, R.layout.notification_music_layout)

        // Each button gets a broadcast PendingIntent. All four use request code 0, but their
        // distinct actions keep them from matching, so none overwrites another.
        var play = Intent("play")
        var pendingintent = PendingIntent.getBroadcast(this, 0, play, 0)
        customview!!.setOnClickPendingIntent(R.id.m_play, pendingintent)
        var pause = Intent("pause")
        pendingintent = PendingIntent.getBroadcast(this, 0, pause, 0)
        customview!!.setOnClickPendingIntent(R.id.m_pause, pendingintent)
        var pre = Intent("pre")
        pendingintent = PendingIntent.getBroadcast(this, 0, pre, 0)
        customview!!.setOnClickPendingIntent(R.id.m_pre, pendingintent)
        var next = Intent("next")
        pendingintent = PendingIntent.getBroadcast(this, 0, next, 0)
        customview!!.setOnClickPendingIntent(R.id.m_next, pendingintent)
        // Registered for the same four actions the buttons send, and unregistered in onDestroy.
        playMusicReceiver = PlayMusicReceiver()
        val intentFilter = IntentFilter()
        intentFilter.apply {
            addAction("play")
            addAction("pause")
            addAction("pre")
            addAction("next")
        }
        registerReceiver(playMusicReceiver, intentFilter)

        // Created without an explicit looper, so it binds to the thread running onCreate.
        handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    1 -> {
                        LiveEventBus.get<Boolean>("noticeplay").post(true)
                        customview!!.setViewVisibility(R.id.m_play, View.GONE)
                        customview!!.setViewVisibility(R.id.m_pause, View.VISIBLE)
                        if (notificationManager != null) {
                            notificationManager!!.notify(NOTIFICATION_ID, notification!!)
                        }
                    }
                    2 -> {
                        customview!!.setViewVisibility(R.id.m_play, View.VISIBLE)
                        customview!!.setViewVisibility(R.id.m_pause, View.GONE)
                        if (notificationManager != null) {
                            notificationManager!!.notify(NOTIFICATION_ID, notification!!)
                        }
                    }
                    3 -> {
                        LiveEventBus.get<Boolean>("noticeplay").post(true)
                        customview!!.setViewVisibility(R.id.m_play, View.GONE)
                        customview!!.setViewVisibility(R.id.m_pause, View.VISIBLE)
                        // Used after a new track starts, so it also updates title and cover; it
                        // needs position to be a valid index.
                        customview!!.setTextViewText(R.id.m_title, musics[position].name)
                        if (!musics[position].image.isNullOrEmpty()) {
                            ServiceInBackGround().execute(musics[position].image)
                        }
                        if (notificationManager != null) {
                            notificationManager!!.notify(NOTIFICATION_ID, notification!!)
                        }
                    }

                }
            }
        }


    }


    // 下载封面（后台线程），下载完成后更新通知
    inner class ServiceInBackGround : AsyncTask<String, Void, Bitmap?>() {
        /**
         * Downloads and decodes the first URL. Any failure, such as a malformed URL, a network
         * error or undecodable data, is logged and becomes a null bitmap.
         */
        override fun doInBackground(vararg params: String): Bitmap? {
            var bitmap: Bitmap?
            try {
                val uri = URL(params[0])
                val httpURLConnection = uri.openConnection() as HttpURLConnection
                httpURLConnection.doInput = true
                httpURLConnection.connect()
                val inputStream = httpURLConnection.inputStream
                // use closes the stream even if decoding throws.
                bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                httpURLConnection.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                bitmap = null
            }

            return bitmap
        }

        /**
         * Runs on the main thread after the download. The re-post is skipped while
         * notificationManager is still null.
         */
        override fun onPostExecute(bitmap: Bitmap?) {
            super.onPostExecute(bitmap)
            customview!!.setImageViewBitmap(R.id.notice_couver, bitmap)
            notificationManager?.notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Maps button broadcasts to onStartCommand types: play to 1, pause to 2, pre to 4, next to 5.
     * No button sends type 3 (stop).
     */
    inner class PlayMusicReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            Log.e("--action", intent!!.action)
            when (intent.action) {
                "play" -> {
                    val _intent = Intent(context, PlayMusicService::class.java)
                    _intent.putExtra("type", 1)
                    context!!.startService(_intent)
                }
                "pause" -> {
                    val _intent = Intent(context, PlayMusicService::class.java)
                    _intent.putExtra("type", 2)
                    context!!.startService(_intent)
                }
                "pre" -> {
                    val _intent = Intent(context, PlayMusicService::class.java)
                    _intent.putExtra("type", 4)
                    context!!.startService(_intent)
                }
                "next" -> {
                    val _intent = Intent(context, PlayMusicService::class.java)
                    _intent.putExtra("type", 5)
                    context!!.startService(_intent)
                }
            }
        }
    }

    /**
     * A missing extra reads as 0, and 0 or any unknown type falls through with no effect.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val type = intent!!.getIntExtra("type", 0)
        when (type) {
            1 -> {
                // Starts only for audition tracks, VIP tracks when the user is a member, or free
                // tracks. A VIP track for a non-member starts nothing and posts nothing. Status 1
                // is posted before start, and the button swaps only if the player then reports
                // playing.
                if (musics.size > 0) {
                    if (musics[position].is_audition.toDouble().toInt() == 1) {
                        LiveEventBus.get<Int>("MusicPlayStatusChanged").post(1)
                        mediaPlayer!!.start()

                        playStatus = 1
                        if (mediaPlayer != null) {
                            if (mediaPlayer!!.isPlaying) {
                                handler!!.sendEmptyMessage(1)
                            }
                        }

                    } else if (musics[position].is_vip.toDouble().toInt() == 1
                        && MyApp.myApp!!.user_2.isvip == 1
                    ) {
                        LiveEventBus.get<Int>("MusicPlayStatusChanged").post(1)
                        mediaPlayer!!.start()

                        playStatus = 1
                        if (mediaPlayer != null) {
                            if (mediaPlayer!!.isPlaying) {
                                handler!!.sendEmptyMessage(1)
                            }
                        }

                    } else if (musics[position].is_vip.toDouble().toInt() == 0) {
                        LiveEventBus.get<Int>("MusicPlayStatusChanged").post(1)
                        mediaPlayer!!.start()

                        playStatus = 1
                        if (mediaPlayer != null) {
                            if (mediaPlayer!!.isPlaying) {
                                handler!!.sendEmptyMessage(1)
                            }
                        }
                    }
                }
            }
            // Only acts while playing; message 2 then swaps the notification button back to play.
            2 -> {
                if (mediaPlayer != null) {
                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.pause()
                        playStatus = 2
                        handler!!.sendEmptyMessage(2)
                    }
                }
                Log.e("--", "pasue")
            }
            // At the first track nothing moves. The toast appears only while playing, so a paused
            // player gives no feedback.
            4 -> {
                if (position > 0) {
                    position--
                    preparemusic(musics[position].sound_url)
                    Log.e("--", "pre $position")
                } else if (mediaPlayer != null) {
                    if (mediaPlayer!!.isPlaying)
                        ToastUtils.s(this, "已经是第一首")
                }

            }
            5 -> {
                // With 4 tracks, index 3 cannot advance and only the toast path is checked.
                if (musics.size > 0 && position < musics.size - 1) {

                    position++
                    preparemusic(musics[position].sound_url)
                    Log.e("--", "next $position")

                } else if (mediaPlayer != null) {
                    if (mediaPlayer!!.isPlaying)
                        ToastUtils.s(this, "已经是最后一首")
                }
            }
            // After reset the player has no data source, so a track must be prepared again,
            // through setMusics or a track change, before it can play.
            3 -> {
                mediaPlayer!!.stop()
                mediaPlayer!!.reset()
                playStatus = 3
                LiveEventBus.get<Int>("MusicPlayStatusChanged").post(3)
            }

        }
        // Asks the system to restart the service and redeliver the last intent if the process is
        // killed.
        return Service.START_REDELIVER_INTENT
    }

    /**
     * Reset comes first so setDataSource is accepted on a player that already has a source.
     * prepareAsync returns immediately; the prepared listener later calls the outer play(), which
     * applies the membership checks to the new track.
     */
    fun preparemusic(url: String) {
        mediaPlayer!!.reset()
        mediaPlayer!!.setDataSource(url)
        mediaPlayer!!.prepareAsync()
        mediaPlayer!!.setOnPreparedListener {
            play()
        }
    }

    /**
     * Runs after each preparation. A VIP track starts if the user is a member or the track allows
     * audition; otherwise it posts a status and "isvip" false without starting. Free tracks
     * (is_vip 0) always start, and any other value does nothing. On start it refreshes title,
     * buttons and cover, then sends handler message 3.
     */
    fun play() {
        if (musics[position].is_vip.toDouble().toInt() == 1) {
            if (MyApp.myApp!!.user_2.isvip == 1 || musics[position].is_audition.toDouble().toInt() == 1) {
                mediaPlayer!!.start()
                playStatus = 1
                LiveEventBus.get<Int>("MusicPlayStatusChanged").post(1)
                customview!!.setTextViewText(R.id.m_title, musics[position].name)
                customview!!.setViewVisibility(R.id.m_pause, View.VISIBLE)
                customview!!.setViewVisibility(R.id.m_play, View.GONE)
                val imageurl = musics[position].image
                if (!imageurl.isNullOrEmpty()) {
                    ServiceInBackGround().execute(musics[position].image)
                }
                notificationManager?.notify(NOTIFICATION_ID, notification)
                if (mediaPlayer != null) {
                    if (mediaPlayer!!.isPlaying) {
                        handler!!.sendEmptyMessage(3)
                    }
                }

            } else {
                if (musics[position].is_audition.toDouble().toInt() == 1) {
                    LiveEventBus.get<Int>("MusicPlayStatusChanged").post(1)
                } else {
                    LiveEventBus.get<Int>("MusicPlayStatusChanged").post(2)
                }
                LiveEventBus.get<Boolean>("isvip").post(false)
                Log.e("--isvip", MyApp.myApp!!.user_2.isvip.toString())
            }

        } else if (musics[position].is_vip.toDouble().toInt() == 0) {
            mediaPlayer!!.start()
            playStatus = 1
            LiveEventBus.get<Int>("MusicPlayStatusChanged").post(1)
            customview!!.setTextViewText(R.id.m_title, musics[position].name)
            customview!!.setViewVisibility(R.id.m_pause, View.VISIBLE)
            customview!!.setViewVisibility(R.id.m_play, View.GONE)
            val imageurl = musics[position].image
            if (!imageurl.isNullOrEmpty()) {
                ServiceInBackGround().execute(musics[position].image)
            }
            notificationManager?.notify(NOTIFICATION_ID, notification)
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    handler!!.sendEmptyMessage(3)
                }
            }
        }

    }

    /**
     * Releases the player and unregisters the receiver, then requests a new start of this service.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer!!.release()
        unregisterReceiver(playMusicReceiver)
        startService(Intent(this, PlayMusicService::class.java))
    }


    /**
     * Creates notificationManager and posts the first notification with customview as its content.
     * Every later refresh relies on the two fields set here.
     */
    fun showNotification() {
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent()
        intent.action = "com.example.myapp.action"
        // Below API 16 the notification is built by setting its fields directly.
        if (Build.VERSION.SDK_INT < 16) {
            notification = Notification()
            notification!!.icon = R.mipmap.logo
            notification!!.flags = notification!!.flags or android.app.Notification.FLAG_AUTO_CANCEL
            notification!!.contentView = customview
            notification!!.vibrate = null
            notification!!.sound = null
            notification!!.priority = Notification.PRIORITY_HIGH
            notification!!.visibility = Notification.VISIBILITY_PUBLIC
            notificationManager!!.notify(NOTIFICATION_ID, notification)
        } else {

            // API 22 to 25 use NotificationCompat without a channel. API 16 to 21 use the platform
            // builder, because 22 matches the first test before reaching the second. API 26 and
            // above register a channel first.
            if (Build.VERSION.SDK_INT < 26 && Build.VERSION.SDK_INT >= 22) {
                notification = NotificationCompat.Builder(this)
                    .setContentTitle("")
                    .setContentText("")
                    .setCustomContentView(customview)
                    .setSmallIcon(R.mipmap.logo)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .build()
                notificationManager!!.notify(NOTIFICATION_ID, notification)
            } else if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 22) {
                notification = Notification.Builder(this)
                    .setAutoCancel(false)
                    .setSmallIcon(R.mipmap.logo)
                    .setWhen(System.currentTimeMillis())
                    .setCustomContentView(customview)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .build()
                notificationManager!!.notify(NOTIFICATION_ID, notification)
            } else if (Build.VERSION.SDK_INT >= 26) {
                // From API 26 a notification needs a channel; creating one again with the same id
                // does not add a second channel.
                val id = "channel12"
                val name: CharSequence = "zhaohua01"
                val description = "zhaohua"
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val mChannel = NotificationChannel(id, name, importance)
                mChannel.description = description
                notificationManager!!.createNotificationChannel(mChannel)
                notification =
                    NotificationCompat.Builder(this, id).setContentTitle("")
                        .setSmallIcon(R.mipmap.logo)
                        .setCustomContentView(customview)
                        .setWhen(System.currentTimeMillis())
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .build()
                notificationManager!!.notify(NOTIFICATION_ID, notification)
            }
        }
    }

    // Swallows every player error so the default completion handling is skipped.
    class ErrorsSwallowed internal constructor() : MediaPlayer.OnErrorListener {
        override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
            return true
        }
    }

}
