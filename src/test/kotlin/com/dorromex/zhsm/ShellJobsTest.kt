/*
 * Tests the app shell under Robolectric: the splash hand-off, start-up with and without stored
 * consent, the tabs, the background-rights dialog, the battery request, the guest login by device
 * id, the accelerometer monitor, the mini player ring, the lock-screen resume of a pending night,
 * the report prompts and the QQ login result. Most tests open MainActivity through open, which
 * adds each controller to opened so close can tear them down newest first and reset the QQ
 * nickname. App and test share state through Config.sharedpreference, LiveEventBus channels and
 * Robolectric shadows of logs, toasts, sensors, media and started activities.
 */
package com.dorromex.zhsm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSON
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.my.MyFragment
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.play.PlayMusicActivity
import com.dorromex.zhsm.sleep.LockActivity
import com.dorromex.zhsm.sleep.SleepReportActivity
import com.dorromex.zhsm.start.StartActivity
import com.dorromex.zhsm.widget.PlayProgressView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tencent.tauth.Tencent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.UUID

/** App shell (J1-J11): splash, app start, tabs, consent, battery request, guest login, motion monitor, mini player,
 *  lock-screen resume, report prompts and the QQ result hand-off. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    /**
     * Controllers opened by a test, in opening order; close destroys them in reverse.
     */
    private val opened = ArrayList<ActivityController<*>>()
    /**
     * The colour of the selected tab label; unselected labels are expected to be Color.WHITE.
     */
    private val green = Color.parseColor("#489A7E")
    /**
     * A getter, so it reads whichever preferences instance Config holds at each use.
     */
    private val prefs get() = Config.sharedpreference!!

    private fun open(agree: Boolean = true) = AppHost.openMain(agree).also { opened.add(it) }

    /**
     * Drains and returns every activity started from the given activity since the last drain; a
     * second call returns only newer ones.
     */
    private fun started(from: Activity) = generateSequence { shadowOf(from).nextStartedActivity }.toList()

    /**
     * Messages logged under the --youke tag; the guest-login checks look for markers in them.
     */
    private fun guestLogins() = ShadowLog.getLogsForTag("--youke").map { it.msg }

    @After
    fun close() {
        // runCatching keeps one failing teardown from skipping the rest.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // j11 changes the static QQ nickname, so it is put back here for later tests.
        Tencent.loginNickname = "QQ用户"
    }

    @Test
    fun j1_splashOpensMainAfterTwoSeconds() {
        // The test class reads the real clock, so the 1500 ms bound shows that the splash waited
        // in real time before finishing, within the 5000 given to idleUntil.
        val t0 = System.currentTimeMillis()
        val splash = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertTrue(AppHost.idleUntil(5000) { splash.isFinishing })
        assertTrue(System.currentTimeMillis() - t0 >= 1500)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun j2_agreedUserStartsWithoutConsentAndReachesServer() {
        // commit writes at once, so the consent is stored before the application is created again
        // below.
        prefs.edit().putBoolean("agree_private", true).commit()
        AppHost.pointAtServer()
        AppHost.hostServices()
        // Running onCreate again repeats the app start with consent already stored, as for a
        // returning user.
        RuntimeEnvironment.getApplication().onCreate()
        opened.add(Robolectric.buildActivity(MainActivity::class.java).setup())
        // No dialog means the consent dialog was skipped.
        assertNull(AppHost.latestDialog())
        // The guest login must log a message containing 登录成功 under the --youke tag.
        assertTrue(AppHost.idleUntil { guestLogins().any { it.contains("登录成功") } })
    }

    @Test
    fun j3_tabsSwitchPagesAndHighlightTheirLabel() {
        val main = open().get()
        AppHost.loginBySms("13800000031")
        val pager = main.findViewById<ViewPager>(R.id.pager)
        // Reads a label's current text colour; the three labels are compared as a list in home,
        // sleep, my order.
        fun colour(id: Int) = main.findViewById<TextView>(id).currentTextColor
        main.findViewById<View>(R.id.my).performClick()
        // The my, sleep and home tabs map to pager pages 2, 1 and 0.
        assertEquals(2, pager.currentItem)
        assertEquals(listOf(Color.WHITE, Color.WHITE, green), listOf(colour(R.id.homehint), colour(R.id.sleephint), colour(R.id.myhint)))
        main.findViewById<View>(R.id.sleep).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(listOf(Color.WHITE, green, Color.WHITE), listOf(colour(R.id.homehint), colour(R.id.sleephint), colour(R.id.myhint)))
        main.findViewById<View>(R.id.home).performClick()
        assertEquals(0, pager.currentItem)
        assertEquals(listOf(green, Color.WHITE, Color.WHITE), listOf(colour(R.id.homehint), colour(R.id.sleephint), colour(R.id.myhint)))
    }

    @Test
    fun j4_agreeStoresConsentAsksRightsAndStartsMonitor() {
        // With agree = false, main opens without stored consent, so the consent dialog is the
        // newest dialog.
        val main = open(agree = false).get()
        AppHost.click(AppHost.latestDialog()!!, R.id.agree)
        assertTrue(prefs.getBoolean("agree_private", false))
        // Accepting consent must show a second dialog at once; it is kept so the test can check
        // that it closes.
        val background = AppHost.latestDialog()!!
        AppHost.click(background, R.id.agree1)
        assertFalse(background.isShowing)
        // agree1 must request storage permission, open the app's details settings page and
        // register main as a sensor listener.
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in shadowOf(main).lastRequestedPermission.requestedPermissions)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
        assertTrue(shadowOf(main.getSystemService(SensorManager::class.java)).hasListener(main))
        // removeAt also takes the controller out of opened, so close does not tear it down a
        // second time.
        opened.removeAt(0).pause().stop().destroy() // the app is closed: the monitor stops with it
        assertFalse(shadowOf(main.getSystemService(SensorManager::class.java)).hasListener(main))
    }

    @Test
    fun j4_laterOnBackgroundDialogOnlyAsksRights() {
        val main = open(agree = false).get()
        AppHost.click(AppHost.latestDialog()!!, R.id.agree)
        // noagree1 still requests storage permission, but no details-settings page may be started.
        AppHost.click(AppHost.latestDialog()!!, R.id.noagree1)
        assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in shadowOf(main).lastRequestedPermission.requestedPermissions)
        assertTrue(started(main).none { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
    }

    @Test
    fun j4_disagreeClosesTheApp() {
        val main = open(agree = false).get()
        AppHost.click(AppHost.latestDialog()!!, R.id.noagree)
        // The default true makes this check fail unless false was actually stored.
        assertFalse(prefs.getBoolean("agree_private", true))
        assertTrue(main.isFinishing)
    }

    @Test
    fun j5_everyStartAsksForBatteryWhitelist() {
        val main = open().get()
        // single fails if the request is made zero times or more than once on this start.
        val ask = started(main).single { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
        // The data URI names the app's package in package: form.
        assertEquals("package:com.dorromex.zhsm", ask.dataString)
    }

    @Test
    fun j6_deviceIdIsMadeOnceAndLogsInAsGuest() {
        open(agree = false) // a first start: the guest is registered before the privacy consent
        val id = prefs.getString("device_id", "")!!
        // UUID.fromString throws on a malformed id, and toString gives the canonical form, so
        // equality proves the stored id is a canonical UUID string.
        assertEquals(id, UUID.fromString(id).toString())
        assertTrue(AppHost.idleUntil { guestLogins().any { it.contains("游客") } })
        // The log is cleared so the next wait only sees a guest login from the second start.
        ShadowLog.clear()
        opened.add(Robolectric.buildActivity(MainActivity::class.java).setup())
        // The same id after a second start shows the id is made once and then reused.
        assertEquals(id, prefs.getString("device_id", ""))
        assertTrue(AppHost.idleUntil { guestLogins().any { it.contains("游客") } })
    }

    @Test
    fun j7_movementBeforeSleepMovesPreSleepTime() {
        // The accelerometer is added to the application's SensorManager before main opens, so the
        // app can find it and register for it.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)).addSensor(accelerometer)
        val main = open().get()
        val sensors = shadowOf(main.getSystemService(SensorManager::class.java))
        // Sends one accelerometer sample (x, 0, z) to every registered listener.
        fun shake(x: Float, z: Float) =
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, 0f, z)).build())
        // This sample arrives before StopMonitor is posted false, and nothing is stored.
        shake(3f, 9.8f)
        assertFalse(prefs.contains("PreSleepTime"))
        LiveEventBus.get<Boolean>("StopMonitor").post(false)
        AppHost.settle(100)
        // With the monitor on, the sample (0.5, 0, 9.0) stores nothing, while (0.5, 0, 12.5) must
        // store PreSleepTime within the last 5000 ms.
        shake(0.5f, 9.0f)
        assertFalse(prefs.contains("PreSleepTime"))
        shake(0.5f, 12.5f)
        assertTrue(System.currentTimeMillis() - prefs.getLong("PreSleepTime", 0) < 5000)
        prefs.edit().remove("PreSleepTime").commit()
        // Posting true turns the monitor off again, so the next sample stores nothing.
        LiveEventBus.get<Boolean>("StopMonitor").post(true)
        AppHost.settle(100)
        shake(3f, 9.8f)
        assertFalse(prefs.contains("PreSleepTime"))
    }

    @Test
    fun j8_miniPlayerFollowsPlaybackAndOpensPlayer() {
        // Every media source reports 60000 ms in length with no prepare delay, so the shadow
        // player can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        val main = open().get()
        val ring = main.findViewById<PlayProgressView>(R.id.musicpro)
        ring.performClick()
        // With nothing playing, tapping the ring only shows a toast.
        assertEquals("暂无播放音乐", ShadowToast.getTextOfLatestToast())
        // The mpro channel carries current and all in ms; the ring must copy them into pro and
        // all.
        LiveEventBus.get<Map<String, Int>>("mpro").post(hashMapOf("current" to 15000, "all" to 60000))
        AppHost.settle(100)
        assertEquals(listOf(15000, 60000), listOf(ring.pro, ring.all))
        // a nature sound handed to the service as the player screen does
        val rain = SingleClass().apply {
            id = "101"; audio_id = "101"; name = "细雨"; is_vip = "0"; is_audition = "0"
            sound_url = AppHost.server.baseUrl + "media/rain_light.mp3"
        }
        main.controller!!.shownotice(true)
        main.controller!!.setMusics(arrayListOf(rain), 0)
        assertTrue(AppHost.idleUntil { main.controller!!.mediaPlayStatus == 1 })
        // Clears earlier started activities so the next one read is the one opened by the ring
        // tap.
        shadowOf(main).clearNextStartedActivities()
        ring.performClick()
        val player = shadowOf(main).nextStartedActivity
        assertEquals(PlayMusicActivity::class.java.name, player.component!!.className)
        // The player screen must be opened with type extra 3.
        assertEquals(3, player.getIntExtra("type", 0))
    }

    @Test
    fun j9_pendingNightReopensLockScreenAtWakeTime() {
        open()
        AppHost.loginBySms("13800000091")
        // The wake time is parsed in the default time zone and kept in seconds; the night starts 8
        // h (28800 s) before it.
        val wake = SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-01-02 07:30")!!.time / 1000
        // A stored SleepDic is what the next MainActivity start must act on by opening
        // LockActivity.
        prefs.edit().putString("SleepDic", JSON.toJSONString(mapOf("start_sleep_time" to wake - 8 * 3600,
            "wake_up_time" to wake, "alarm_clock_time" to wake, "sleep_mood" to 1))).commit()
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened.add(it) }.get()
        val lock = started(restarted).single { it.component?.className == LockActivity::class.java.name }
        // The lock intent carries the wake hour and minute as strings, with awaken 0.
        assertEquals(listOf("07", "30", "0"), listOf("hour", "minute", "awaken").map { lock.getStringExtra(it) })
        // The lock screen is built and added to opened so close also tears it down.
        opened.add(Robolectric.buildActivity(LockActivity::class.java, lock).setup())
    }

    @Test
    fun j10_nightDonePromptOpensReport() {
        val main = open().get()
        // Posting true on done must show a prompt; its submit closes it and starts
        // SleepReportActivity.
        LiveEventBus.get<Boolean>("done").post(true)
        AppHost.settle(100)
        val prompt = AppHost.latestDialog()!!
        AppHost.click(prompt, R.id.submit)
        assertFalse(prompt.isShowing)
        assertEquals(SleepReportActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun j10_shortNightSaysNotEnough() {
        val main = open().get()
        val now = System.currentTimeMillis() / 1000
        // The night spans 1200 s, 600 s on each side of now, which is below the 1800 s (30
        // minutes) named in the prompt.
        prefs.edit().putString("SleepDic", JSON.toJSONString(mapOf("start_sleep_time" to now - 600,
            "wake_up_time" to now + 600, "alarm_clock_time" to now + 600, "sleep_mood" to 1))).commit()
        MyApp.instance.uploadSleepData()
        AppHost.settle(100)
        // uploadSleepData removes SleepDic even though no report is made.
        assertFalse(prefs.contains("SleepDic"))
        val prompt = AppHost.latestDialog()!!
        assertEquals("您的睡眠时长不足30分钟,无法生成报告", prompt.findViewById<TextView>(R.id.content).text.toString())
        // This prompt hides noagree and relabels submit, and its submit starts no activity.
        assertEquals(View.GONE, prompt.findViewById<View>(R.id.noagree).visibility)
        assertEquals("我知道了", prompt.findViewById<TextView>(R.id.submit).text.toString())
        shadowOf(main).clearNextStartedActivities()
        AppHost.click(prompt, R.id.submit)
        assertFalse(prompt.isShowing)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun j11_qqAnswerThroughMainSignsIn() {
        Tencent.loginNickname = "安眠QQ"
        val main = open().get()
        // The QQ answer is a JSON string with ret 0, an openid, a token and an expiry 3600000 ms
        // (one hour) ahead, handed to main as an activity result with request code 11101.
        val answer = JSONObject().put("ret", 0).put("openid", "qq-openid-11").put("access_token", "qq-token")
            .put("expires_time", (System.currentTimeMillis() + 3600000).toString())
        shadowOf(main).callOnActivityResult(11101, Activity.RESULT_OK, Intent().putExtra("key_response", answer.toString()))
        // fragments[2] is the My page; the test waits until its name label shows the nickname set
        // above.
        val my = main.fragments[2] as MyFragment
        assertTrue(AppHost.idleUntil { my.requireView().findViewById<TextView>(R.id.name).text.toString() == "安眠QQ" })
        assertTrue(MyApp.instance.isLogin())
    }
}
