/*
 * Tests the sleep feature under Robolectric. SleepJobs holds the clock, time-zone, server, view
 * and alarm helpers, and SleepJobsTest uses them to save alarms, start a night and follow it
 * through the Sleep tab cards, lock screen, pickers, sleep settings, background and ring services,
 * and the uploaded report. Time moves through SystemClock and looper idling, so the app's
 * instrumented clock reads and the scheduled alarms follow the test. Most tests call startSleep,
 * take the lock screen from the started activities, move time, long-press stop, then check
 * preferences, alarms and the server report; restore afterwards cancels lock-screen timers and
 * restores the time zone.
 */
package com.dorromex.zhsm

import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.KaiTongVipDialog
import com.dorromex.zhsm.dialog.NatureDialog
import com.dorromex.zhsm.nature.MeditaionSingleActivity
import com.dorromex.zhsm.nature.MeditationClassActivity
import com.dorromex.zhsm.play.BackGroundService
import com.dorromex.zhsm.play.PlayMusicActivity
import com.dorromex.zhsm.play.PlayMusicService
import com.dorromex.zhsm.play.RingService
import com.dorromex.zhsm.sleep.LockActivity
import com.dorromex.zhsm.sleep.RingReceiver
import com.dorromex.zhsm.sleep.SleepRingActivity
import com.dorromex.zhsm.sleep.SleepSettingActivity
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import org.robolectric.annotation.Config as Device

/**
 * Steps and host parts shared by the sleep and report tests. Robolectric's clock drives System.currentTimeMillis()
 * only in instrumented classes (in paused looper mode it is SystemClock.uptimeMillis()), so these tests instrument
 * the app's clock readers (the sleep package, MyApp, BackGroundService) and set and move the device clock with
 * SystemClock; Calendar and Date in the app still read the wall clock, used for today's date only. The device is in
 * China (Asia/Shanghai), as the app's GMT+8 alarms assume. The backend stand-in lives on across tests: one phone
 * number per test.
 */
@RunWith(RobolectricTestRunner::class)
@Device(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.dorromex.zhsm.sleep.", "com.dorromex.zhsm.MyApp", "com.dorromex.zhsm.play.BackGroundService"]
)
abstract class SleepJobs {
    /**
     * The default time zone before the first inChina call; it stays null if the zone was never
     * changed, and restore then leaves the zone alone.
     */
    private var zone: TimeZone? = null
    /**
     * Every lock screen built through lockScreenOf, so restore can cancel their timers.
     */
    private val locks = ArrayList<LockActivity>()
    val app: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun restore() {
        // Cancels each lock screen's timer; screens with no timer are skipped.
        locks.forEach { it.timer?.cancel() }
        zone?.let { TimeZone.setDefault(it) }
    }

    fun inChina() {
        // Only the first call saves the zone, so repeated calls still restore the original
        // default.
        if (zone == null) zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
    }

    /** The device clock reads [hour]:00 today. */
    fun clockAt(hour: Int) {
        inChina()
        // check fails the test if SystemClock does not accept the new time; at(0, hour) is hour:00
        // on the wall clock's date.
        check(SystemClock.setCurrentTimeMillis(at(0, hour)))
    }

    /** [hour]:00 China time, [days] after the device's today, in ms. */
    fun at(days: Int, hour: Int): Long {
        val c = Calendar.getInstance()
        // With days 0 the date comes from the wall clock; otherwise it starts from the device
        // clock. Example: with the device at 23:00 on day D, at(1, 7) is D+1 at 07:00, 8 h
        // (28800000 ms) later.
        if (days != 0) c.timeInMillis = now()
        c.add(Calendar.DAY_OF_MONTH, days)
        // Minutes, seconds and milliseconds are zeroed before the hour is set, so the result is
        // exactly hour:00:00.000.
        listOf(Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).forEach { c.set(it, 0) }
        c.set(Calendar.HOUR_OF_DAY, hour)
        return c.timeInMillis
    }

    /** What System.currentTimeMillis() gives the app. */
    fun now() = SystemClock.uptimeMillis()

    /**
     * Runs every main-looper task due within ms and moves the looper clock, and with it now(),
     * forward by that span.
     */
    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun prefs() = Config.sharedpreference!!

    /**
     * The signed-in user's alarms as the server lists them; tests index them by position.
     */
    fun alarms(): List<JSONObject> = AppHost.api("User_sleep/alarm_clock_list").getJSONArray("data").map { it as JSONObject }

    /**
     * Adds a new alarm (empty id) at hour:00 with the given mood straight through the server API,
     * not the UI.
     */
    fun saveAlarm(hour: String, mood: String = "0") =
        AppHost.api("User_sleep/save_alarm_clock", "id" to "", "clock_hour" to hour, "clock_minute" to "00", "sleep_mood" to mood)

    /**
     * Null when the server's data field is not an object, as the tests expect after a night that
     * made no report.
     */
    fun todayReport(): JSONObject? = AppHost.api("User/today_sleep_report").get("data") as? JSONObject

    fun login(phone: String): ActivityController<MainActivity> {
        val main = AppHost.openMain()
        AppHost.loginBySms(phone)
        return main
    }

    /** Back from the login screen (the activities started so far forgotten), the user taps tab [tab]. */
    fun tab(main: ActivityController<MainActivity>, tab: Int) {
        // Pausing and resuming runs the activity's resume path again, as on return from login,
        // before the started activities are drained and the tab is tapped.
        main.pause().resume()
        drain(main.get())
        main.get().findViewById<View>(tab).performClick()
        AppHost.settle()
    }

    /** The Sleep tab's alarm cards. */
    fun sleepTab(main: ActivityController<MainActivity>): RecyclerView {
        tab(main, R.id.sleep)
        // ViewPager2 keeps its pages in one inner RecyclerView, its first child, which gives the
        // tests the card views by adapter position.
        return main.get().findViewById<ViewPager2>(R.id.alarmpager).getChildAt(0) as RecyclerView
    }

    /**
     * Works only for positions whose view holder is bound; otherwise !! fails the test, which is
     * why j37 pages to the fifth card first.
     */
    fun item(list: RecyclerView, i: Int): View = list.findViewHolderForAdapterPosition(i)!!.itemView

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    fun text(d: Dialog, id: Int) = d.findViewById<TextView>(id).text.toString()

    fun drain(a: Activity) {
        // Each nextStartedActivity call removes one entry; the empty loop stops at the first null.
        while (shadowOf(a).nextStartedActivity != null) Unit
    }

    fun touch(v: View, action: Int, x: Float, y: Float, time: Long = 0) {
        // The event is dispatched straight to the view with down time 0 and event time time, then
        // recycled.
        val e = MotionEvent.obtain(0, time, action, x, y, 0)
        v.dispatchTouchEvent(e)
        e.recycle()
    }

    /** Taps the row [rows] below (negative: above) the selected one of a wheel with rows of [rowPx] pixels. */
    fun tapWheel(wheel: View, rows: Int, rowPx: Float = 96f) {
        // Rows are counted from the wheel's vertical centre. Example: a 600 px wheel with rows 2
        // and rowPx 96 is tapped at y = 300 + 192 = 492, while rows -1 taps at 204.
        val y = wheel.height / 2f + rows * rowPx
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.width / 2f, y)
        touch(wheel, MotionEvent.ACTION_UP, wheel.width / 2f, y)
        // Down and up at the same point, then settle(300) before the caller reads the result.
        AppHost.settle(300)
    }

    /** At [hour]:00 a user whose 07:00 alarm (mood 3) was saved before taps 开启睡眠 on the Sleep tab. */
    fun startSleep(phone: String, hour: Int = 23): ActivityController<MainActivity> {
        clockAt(hour)
        val main = login(phone)
        // The alarm is saved on the server before the Sleep tab opens, so the first card shows it.
        saveAlarm("07", "3")
        val cards = sleepTab(main)
        // check fails the test if the first card's button never reads 开启睡眠.
        check(AppHost.idleUntil { text(item(cards, 0), R.id.start) == "开启睡眠" })
        item(cards, 0).findViewById<View>(R.id.start).performClick()
        return main
    }

    fun lockScreenOf(main: ActivityController<MainActivity>): ActivityController<LockActivity> {
        // Drains started activities up to the first LockActivity intent; earlier ones are dropped,
        // and first throws if none was started.
        val intent = generateSequence { shadowOf(main.get()).nextStartedActivity }
            .first { it.component?.className == LockActivity::class.java.name }
        // The built screen is recorded in locks so restore cancels its timer.
        return Robolectric.buildActivity(LockActivity::class.java, intent).setup().also { locks += it.get() }
    }

    fun lockScreen(main: ActivityController<MainActivity>): LockActivity = lockScreenOf(main).get()

    /**
     * The AlarmManager held on MyApp, which the assertions read the app's scheduled alarms from.
     */
    fun alarmManager(): ShadowAlarmManager = shadowOf(MyApp.alarmManager)

    /**
     * True for an alarm whose PendingIntent has the given request code and targets RingReceiver;
     * the tests use code 0 for the wake ring and 1 for the earlier ring.
     */
    fun ShadowAlarmManager.ScheduledAlarm.rings(code: Int) = shadowOf(operation).requestCode == code &&
        shadowOf(operation).savedIntent.component?.className == RingReceiver::class.java.name

    /** BackGroundService runs and sets the wake alarm (request code 0); the night passes until it rings. */
    fun ringAtSeven() {
        // Media is reported as 60000 ms long with no prepare delay, so the ring player can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        // The 2000 ms that pass after delivery cover the 1.5 s delay before the service sets the
        // wake alarm.
        AppHost.deliverStartedServices()
        pass(2000)
        val ring = alarmManager().scheduledAlarms.first { it.rings(0) }
        // The device clock jumps to the trigger time before firing, so the app reads the wake time
        // when the alarm arrives.
        SystemClock.setCurrentTimeMillis(ring.triggerAtTime)
        alarmManager().fireAlarm(ring)
        AppHost.settle(300)
        // Delivered again so services started by the ring run too.
        AppHost.deliverStartedServices()
    }

    /** Holds the lock screen's stop button until it fills. */
    fun longPress(v: View) {
        // 1600 ms of looper time pass between down and up, and the up event is stamped 1600.
        touch(v, MotionEvent.ACTION_DOWN, 10f, 10f)
        pass(1600)
        touch(v, MotionEvent.ACTION_UP, 10f, 10f, 1600)
        AppHost.settle()
    }

    /**
     * Sum of period_time over the report's sleep_analyse entries, in seconds; tests compare it
     * with the night length.
     */
    fun periods(night: JSONObject) = night.getJSONArray("sleep_analyse").sumOf { (it as JSONObject).getLongValue("period_time") }
}

class SleepJobsTest : SleepJobs() {

    @Test
    fun j37_alarmList_addUpToFive_setHour_timeLeft() {
        // At 23:00 four 06:00 alarms are saved, so the pager shows four cards plus the add card.
        clockAt(23)
        val main = login("13800003701")
        repeat(4) { saveAlarm("06") }
        val cards = sleepTab(main)
        assertTrue(AppHost.idleUntil { cards.adapter!!.itemCount == 5 }) // four alarms and the add card
        (cards.parent as ViewPager2).setCurrentItem(4, false)
        AppHost.settle(300)
        item(cards, 4).findViewById<View>(R.id.add).performClick()
        pass(1000)
        assertEquals(5, cards.adapter!!.itemCount) // the fifth alarm takes the add card's place
        // The new card shows 添加闹钟 until it is saved, and its default 07:00 gives 8 h of sleep from
        // 23:00.
        assertEquals(listOf("添加闹钟", "睡眠时间：8小时0分"), listOf(R.id.start, R.id.timehint).map { text(item(cards, 4), it) })
        // Tapping start saves the card; the server then lists it fifth at 07:00.
        item(cards, 4).findViewById<View>(R.id.start).performClick()
        assertTrue(AppHost.idleUntil { text(item(cards, 4), R.id.start) == "开启睡眠" })
        assertEquals(listOf("07", "00"), alarms()[4].let { listOf(it["clock_hour"], it["clock_minute"]) })

        // One row below 07 selects 08, which the server stores and the card shows as 9 h from
        // 23:00.
        tapWheel(item(cards, 4).findViewById(R.id.loopview_hour), 1)
        assertTrue(AppHost.idleUntil { alarms()[4]["clock_hour"] == "08" })
        assertEquals("睡眠时间：9小时0分", text(item(cards, 4), R.id.timehint))
        // The main screen's awakenhint follows the changed alarm.
        assertEquals("08:00", text(main.get(), R.id.awakenhint))
    }

    @Test
    fun j38_preSleepMood() {
        clockAt(23)
        val main = login("13800003801")
        saveAlarm("07")
        val cards = sleepTab(main)
        assertTrue(AppHost.idleUntil { text(item(cards, 0), R.id.start) == "开启睡眠" })
        // The mood dialog lists 8 moods; picking position 1 must store sleep_mood 2 and label the
        // card 平淡.
        item(cards, 0).findViewById<View>(R.id.toxinqing).performClick()
        val dialog = AppHost.latestDialog()!!
        AppHost.settle(300)
        val moods = dialog.findViewById<RecyclerView>(R.id.xinqinglist)
        assertEquals(8, moods.adapter!!.itemCount)
        item(moods, 1).performClick()
        dialog.findViewById<View>(R.id.submit).performClick()
        assertTrue(AppHost.idleUntil { alarms()[0]["sleep_mood"] == "2" })
        assertFalse(dialog.isShowing)
        assertEquals("平淡", text(item(cards, 0), R.id.toxinqing))
    }

    @Test
    fun j39_gentleWakeWindow() {
        clockAt(23)
        val main = login("13800003901")
        saveAlarm("07")
        sleepTab(main)
        assertTrue(AppHost.idleUntil { text(main.get(), R.id.awakenhint) == "07:00" })
        main.get().findViewById<View>(R.id.awakenhint).performClick()
        val dialog = AppHost.latestDialog()!!
        AppHost.settle()
        tapWheel(dialog.findViewById(R.id.timelist), 2) // 禁用 → 30分钟
        dialog.findViewById<View>(R.id.submit3).performClick()
        assertTrue(AppHost.idleUntil { text(main.get(), R.id.awakenhint) == "06:30-07:00" })
        // The chosen window is stored on the profile as awaken 30, and the hint spans the 30
        // minutes before 07:00.
        assertEquals("30", AppHost.me()["awaken"])
        assertFalse(dialog.isShowing)
    }

    @Test
    fun j40_startSleep_writesTheNight_startsTheService_opensTheLockScreen() {
        val main = startSleep("13800004001")
        val night = JSON.parseObject(prefs().getString("SleepDic", ""))
        // now() is 23:00, so start_sleep_time is that in seconds, wake_up_time is 07:00 the next
        // day in seconds (28800 s later), and sleep_mood is the 3 saved by startSleep.
        assertEquals(listOf(now() / 1000, at(1, 7) / 1000, 3L), listOf("start_sleep_time", "wake_up_time", "sleep_mood").map { night.getLongValue(it) })
        // PreSleepTime is stored in ms, unlike the seconds in SleepDic.
        assertEquals(now(), prefs().getLong("PreSleepTime", 0))
        // More than eight cycles must be written for the 8 h night.
        assertTrue(JSON.parseArray(prefs().getString("SleepDataList", "")).size > 8)
        assertFalse(main.get().stopMonitor)
        // Drains the application's started services up to BackGroundService, which must be started
        // with set true and the wake time 07:00.
        val service = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .first { it.component!!.className == BackGroundService::class.java.name }
        assertEquals(listOf(true, "07", "00"), listOf(service.getBooleanExtra("set", false), service.getStringExtra("h"), service.getStringExtra("m")))
        val lock = lockScreen(main)
        assertEquals(listOf("07", "00", "0"), listOf("hour", "minute", "awaken").map { lock.intent.getStringExtra(it) })
    }

    @Test
    fun j41_backgroundService_setsTheWakeAlarm_andKeepsItselfAlive() {
        startSleep("13800004101")
        // Read before delivery because the keep-alive alarm must trigger exactly 5000 ms after
        // this point.
        val started = SystemClock.elapsedRealtime()
        AppHost.deliverStartedServices()
        pass(2000) // it sets the alarm 1.5 s later
        val ring = alarmManager().scheduledAlarms.single { it.rings(0) }
        // The wake alarm is RTC_WAKEUP at 07:00 the next day in ms, and its intent carries type
        // ring.
        assertEquals(listOf(AlarmManager.RTC_WAKEUP.toLong(), at(1, 7)), listOf(ring.type.toLong(), ring.triggerAtTime))
        assertEquals("ring", shadowOf(ring.operation).savedIntent.getStringExtra("type"))
        val service = AppHost.service(BackGroundService::class.java)
        // A separate ELAPSED_REALTIME_WAKEUP alarm is aimed at BackGroundService itself.
        val keepAlive = alarmManager().scheduledAlarms.single { it.type == AlarmManager.ELAPSED_REALTIME_WAKEUP }
        assertEquals(started + 5000, keepAlive.triggerAtTime)
        assertEquals(BackGroundService::class.java.name, shadowOf(keepAlive.operation).savedIntent.component!!.className)
        // Destroying the service must start it again at once.
        service.onDestroy()
        assertEquals(BackGroundService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
    }

    @Test
    fun j42_lockScreen_clock_timeLeft_backSwallowed() {
        val lock = lockScreen(startSleep("13800004201"))
        AppHost.settle(300)
        val wall = Calendar.getInstance() // the clock face reads the wall clock
        val week = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")[wall.get(Calendar.DAY_OF_WEEK) - 1]
        assertEquals(String.format("%02d月%02d日", wall.get(Calendar.MONTH) + 1, wall.get(Calendar.DAY_OF_MONTH)) + week, text(lock, R.id.date))
        assertEquals(if (wall.get(Calendar.AM_PM) == 0) "AM" else "PM", text(lock, R.id.ap))
        assertTrue(text(lock, R.id.time).matches(Regex("(0\\d|1[0-2]):[0-5]\\d")))
        // From 23:00 to 07:00 the label shows 8 h 0 min left.
        assertEquals("剩余时间：8小时0分钟", text(lock, R.id.lefttime))
        // A full back press, down and up, must leave the lock screen open.
        lock.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        lock.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(lock.isFinishing)
    }

    @Test
    fun j43_lock_naturePicker() {
        val lock = lockScreen(startSleep("13800004301"))
        lock.findViewById<View>(R.id.nature).performClick()
        val dialog = AppHost.latestDialog() as NatureDialog
        val grid = dialog.findViewById<RecyclerView>(R.id.naturelist)
        // The grid first lists the three sounds of the 放松 tab.
        assertTrue(AppHost.idleUntil { grid.adapter!!.itemCount == 3 })
        assertEquals("自然音选择", text(dialog, R.id.title))
        val tabs = dialog.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("放松", "欢乐", "白噪音", "难眠"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Earlier started activities are dropped so the next one read comes from the grid tap.
        drain(lock)
        item(grid, 1).performClick() // 雷雨夜, VIP only
        assertTrue(AppHost.latestDialog() is KaiTongVipDialog)
        assertEquals("开通会员", text(AppHost.latestDialog()!!, R.id.noagree))
        AppHost.latestDialog()!!.dismiss()
        item(grid, 0).performClick() // 细雨, free
        val play = shadowOf(lock).nextStartedActivity
        assertEquals(PlayMusicActivity::class.java.name, play.component!!.className)
        assertEquals(listOf(true, 0), listOf(play.getBooleanExtra("fromNature", false), play.getIntExtra("position", -1)))
        tabs.getTabAt(2)!!.view.performClick() // 白噪音: its own sounds, in place of 放松's
        assertTrue(AppHost.idleUntil { grid.adapter!!.itemCount == 2 })
        assertEquals(listOf("海浪拍岸", "深海"), (0..1).map { text(item(grid, it), R.id.title) })
        val box = dialog.findViewById<View>(R.id.box)
        // Drags down the box from y 20 through 210 to 400 over 20 ms, which must close the dialog.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            touch(box, action, 100f, 20f + 190 * i, 10L * i)
        }
        assertFalse(dialog.isShowing) // swiped down
    }

    @Test
    fun j44_lock_meditationPicker() {
        val lock = lockScreen(startSleep("13800004401"))
        lock.findViewById<View>(R.id.meditation).performClick()
        val dialog = AppHost.latestDialog() as NatureDialog
        val courses = dialog.findViewById<RecyclerView>(R.id.classlist)
        val singles = dialog.findViewById<RecyclerView>(R.id.naturelist)
        // The meditation picker shows both lists, two courses and four singles, with the course
        // list visible.
        assertTrue(AppHost.idleUntil { courses.adapter!!.itemCount == 2 && singles.adapter!!.itemCount == 4 })
        assertEquals(listOf("冥想选择", View.VISIBLE), listOf(text(dialog, R.id.title), courses.visibility))
        drain(lock)
        item(courses, 0).performClick()
        // The first course opens MeditationClassActivity with pid 301.
        assertEquals("301", AppHost.follow(lock, MeditationClassActivity::class.java).get().intent.getStringExtra("pid"))
        item(singles, 0).performClick()
        assertEquals(MeditaionSingleActivity::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
    }

    @Test
    fun j45_lock_miniPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        val screen = lockScreenOf(startSleep("13800004501"))
        val lock = screen.get()
        assertTrue(AppHost.idleUntil { text(lock, R.id.audioName) == "细雨" }) // nature_audio_one, nothing playing
        lock.findViewById<View>(R.id.nature).performClick()
        val grid = (AppHost.latestDialog() as NatureDialog).findViewById<RecyclerView>(R.id.naturelist)
        assertTrue(AppHost.idleUntil { grid.adapter!!.itemCount == 3 })
        drain(lock)
        item(grid, 0).performClick()
        // the player covers the lock screen; its service binding arrives before its next frames, as on a device
        screen.pause()
        // Frames are held while the looper idles, so the player's service binding is delivered
        // before its next frame; frames then resume.
        ShadowChoreographer.setPaused(true)
        val player = Robolectric.buildActivity(PlayMusicActivity::class.java, shadowOf(lock).nextStartedActivity).create().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowChoreographer.setPaused(false)
        pass(100)
        // The player's timer is cancelled before teardown so it stops with the screen.
        player.get().timer?.cancel()
        player.pause().stop().destroy()
        screen.resume() // closed: back on the lock screen
        pass(100)
        // The lambda reads the visibilities again on each call, so one definition serves all three
        // checks.
        val icons = { listOf(R.id.playImage, R.id.pauseImage).map { lock.findViewById<View>(it).visibility } }
        // Back on the lock screen, each tap swaps the visible icon, and after the last tap
        // PlayMusicService's player must be playing.
        assertEquals(listOf(View.GONE, View.VISIBLE), icons())
        lock.findViewById<View>(R.id.pauseImage).performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), icons())
        assertEquals("细雨", text(lock, R.id.audioName))
        lock.findViewById<View>(R.id.playImage).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), icons())
        assertTrue(AppHost.service(PlayMusicService::class.java).mediaPlayer!!.isPlaying)
    }

    @Test
    fun j46_j50_lockSettings_target_gentleWake_switch_volume_ring() {
        val lock = lockScreen(startSleep("13800004601"))
        lock.findViewById<View>(R.id.lockset).performClick()
        val set = AppHost.follow(lock, SleepSettingActivity::class.java).get()
        assertEquals("07", set.intent.getStringExtra("hour"))
        // sleeptime shows the sleep target, 8 h at first; the wheel moves it to 7 and the profile
        // stores sleep_hour 07.
        assertTrue(AppHost.idleUntil { text(set, R.id.sleeptime) == "8小时0分" })
        assertEquals("07:00", text(set, R.id.awaken_hint))

        set.findViewById<View>(R.id.target).performClick()
        val target = AppHost.latestDialog()!!
        AppHost.settle(300)
        tapWheel(target.findViewById(R.id.whoure), -1, 100f) // 08 → 07
        target.findViewById<View>(R.id.submit1).performClick()
        assertTrue(AppHost.idleUntil { AppHost.me()["sleep_hour"] == "07" && text(set, R.id.sleeptime) == "7小时0分" })

        set.findViewById<View>(R.id.ringtime).performClick()
        val ringTime = AppHost.latestDialog()!!
        AppHost.settle(300)
        tapWheel(ringTime.findViewById(R.id.timelist), 2) // 禁用 → 30分钟
        ringTime.findViewById<View>(R.id.submit3).performClick()
        assertTrue(AppHost.idleUntil { AppHost.me()["awaken"] == "30" })
        assertEquals("06:30-07:00", text(set, R.id.awaken_hint))

        // switch_awake starts selected, and one tap stores is_awake 2.
        assertTrue(AppHost.idleUntil { set.findViewById<View>(R.id.switch_awake).isSelected })
        set.findViewById<View>(R.id.switch_awake).performClick()
        assertTrue(AppHost.idleUntil { AppHost.me()["is_awake"] == "2" })

        // Setting the seek bar's progress in code must set the music stream volume to the same
        // value, 3.
        set.findViewById<SeekBar>(R.id.seekbar).progress = 3
        assertEquals(3, app.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC))

        set.findViewById<View>(R.id.rings).performClick()
        val rings = AppHost.follow(set, SleepRingActivity::class.java).get().findViewById<RecyclerView>(R.id.ringlist)
        AppHost.settle(300)
        item(rings, 2).performClick() // 竹笛, the ring J47 plays
        // The chosen ring is stored locally as its file name and on the profile as clock_ringing
        // 2.
        assertEquals("zhudi3.mp3", prefs().getString("ring", ""))
        assertTrue(AppHost.idleUntil { AppHost.me()["clock_ringing"] == "2" })
    }

    @Test
    fun j47_alarmRings_throughRingReceiverAndRingService() {
        startSleep("13800004701")
        ringAtSeven()
        // The ring plays on a loop, and its source must equal the bundled asset alarm1.mp3,
        // compared as Robolectric DataSource values.
        val player = AppHost.service(RingService::class.java).mediaPlayer!!
        assertEquals(listOf(true, true), listOf(player.isPlaying, player.isLooping))
        assertEquals(DataSource.toDataSource(app.assets.openFd("alarm1.mp3")), shadowOf(player).dataSource)
    }

    @Test
    fun j48_j49_longPressStop_uploadsTheNight() {
        val main = startSleep("13800004801")
        val screen = lockScreenOf(main)
        val lock = screen.get()
        ringAtSeven()
        val player = AppHost.service(RingService::class.java).mediaPlayer!!
        assertTrue(player.isPlaying)

        // The long press must stop the ring, remove both ring alarms (codes 0 and 1) and finish
        // the lock screen.
        longPress(lock.findViewById(R.id.stop))
        AppHost.deliverStartedServices()
        assertFalse(player.isPlaying)
        assertTrue(alarmManager().scheduledAlarms.none { it.rings(0) || it.rings(1) })
        assertTrue(lock.isFinishing)
        screen.pause().stop().destroy() // its 10 s clock stops with it
        assertTrue(lock.timer!!.cancelled())
        // An empty or missing SleepDic marks the upload as done.
        assertTrue(AppHost.idleUntil { prefs().getString("SleepDic", "").isNullOrEmpty() })
        val night = todayReport()!!
        // The report spans 23:00 to 07:00, and its periods add up to the 8 h night, 28800 s, or 1
        // s less.
        assertEquals(listOf("23:00", "07:00"), listOf(night["start_sleep_time"], night["wake_up_time"]))
        assertTrue(periods(night) in 28799L..28800L)
        // The local night data is cleared, with SleepDataList empty and PreSleepTime 0, and the
        // monitor is stopped.
        assertEquals(listOf("", 0L), listOf(prefs().getString("SleepDataList", ""), prefs().getLong("PreSleepTime", 0)))
        assertTrue(main.get().stopMonitor)
        // The newest dialog must be the report prompt, showing 查看报告.
        val report = AppHost.latestDialog()!!
        assertEquals(listOf(true, "查看报告"), listOf(report.isShowing, text(report, R.id.submit)))
    }

    @Test
    fun sleepCycles_coverTheNight_andSetTheEarlyRing() {
        startSleep("13800006001")
        val night = JSON.parseObject(prefs().getString("SleepDic", ""))
        val cycles = JSON.parseArray(prefs().getString("SleepDataList", "")).map { it as JSONObject }
        // The first cycle is time awake before sleep, so its period equals its wake_up_time; the
        // other cycles have wake_up_time 0 and last 1 to 3600 s.
        assertEquals(cycles[0].getLongValue("period_time"), cycles[0].getLongValue("wake_up_time")) // awake before sleep
        assertTrue(cycles[0].getLongValue("period_time") in 180L..1080L)
        assertTrue(cycles.drop(1).all { it.getLongValue("period_time") in 1L..3600L && it.getLongValue("wake_up_time") == 0L })
        val length = night.getLongValue("wake_up_time") - night.getLongValue("start_sleep_time") // 8 h
        // The cycles must cover the night within 1 s; for 23:00 to 07:00 that is 28799 to 28800 s.
        assertTrue(cycles.sumOf { it.getLongValue("period_time") } in length - 1..length)
        // alarm_clock_time is stored in seconds; times 1000 gives ms, like the alarm trigger
        // times.
        val early = night.getLongValue("alarm_clock_time") * 1000
        assertTrue(early <= at(1, 7))
        // A code 1 alarm is expected only when the early time is more than 60000 ms before 07:00,
        // and it must trigger 0 to 2000 ms after the early time.
        val set = alarmManager().scheduledAlarms.filter { it.rings(1) }.map { it.triggerAtTime }
        assertEquals(if (at(1, 7) - early > 60000) 1 else 0, set.size) // the clock moves while the night is written
        assertTrue(set.all { it - early in 0L..2000L })
    }

    @Test
    fun stoppedEarly_theCyclesAreTrimmedToNow() {
        val lock = lockScreen(startSleep("13800006101"))
        pass(3 * 3600 * 1000L) // 02:00
        longPress(lock.findViewById(R.id.stop))
        assertTrue(AppHost.idleUntil { todayReport() != null })
        val night = todayReport()!!
        assertEquals(listOf("23:00", "02:00"), listOf(night["start_sleep_time"], night["wake_up_time"]))
        // The trimmed night lasts 3 h, 10800 s, and its periods may exceed that by up to 2 s.
        assertTrue(periods(night) in 10800L..10802L)
    }

    @Test
    fun under30Minutes_noReport() {
        val lock = lockScreen(startSleep("13800006201"))
        // 20 minutes is under the 30-minute minimum, so stopping must show the no-report dialog.
        pass(20 * 60 * 1000L)
        longPress(lock.findViewById(R.id.stop))
        val dialog = AppHost.latestDialog()!!
        assertEquals(listOf("您的睡眠时长不足30分钟,无法生成报告", "我知道了"), listOf(text(dialog, R.id.content), text(dialog, R.id.submit)))
        // All three local keys are cleared even though no report is made.
        assertEquals(listOf("", "", 0L), listOf(prefs().getString("SleepDic", ""), prefs().getString("SleepDataList", ""), prefs().getLong("PreSleepTime", 0)))
        assertEquals(null, todayReport())
    }

    @Test
    fun daytimeStart_theNightIsDiscarded() {
        // A night started at 14:00 and stopped 3 h later must leave no local data and no server
        // report.
        val lock = lockScreen(startSleep("13800006301", hour = 14))
        pass(3 * 3600 * 1000L)
        longPress(lock.findViewById(R.id.stop))
        assertEquals(listOf("", ""), listOf(prefs().getString("SleepDic", ""), prefs().getString("SleepDataList", "")))
        assertEquals(null, todayReport())
    }
}
