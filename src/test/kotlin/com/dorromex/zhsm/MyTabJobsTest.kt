/*
 * Tests the My tab's header, its entries, the sleep target, gentle-wake and ring settings, and the
 * sleep share cards. Each test opens MainActivity, usually signs in by SMS with its own phone
 * number and switches to the My tab. Where data is needed, it stores a night through the API and
 * then cycles MainActivity's lifecycle with backToMain so the tab loads again. Each expected value
 * is read back from the same backend with AppHost.api or AppHost.me and compared with the text in
 * the fragment's views. Picker wheels and the sleep chart are driven with raw touch events at
 * chosen coordinates, and the fixed screen qualifiers keep those coordinates stable.
 */
package com.dorromex.zhsm

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.dorromex.social.Social
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.login.LoginActivity1
import com.dorromex.zhsm.my.MyFragment
import com.dorromex.zhsm.my.PerfectInformationActivity
import com.dorromex.zhsm.my.SettingActivity
import com.dorromex.zhsm.my.ShareSleepActivity
import com.dorromex.zhsm.sleep.SleepReportActivity
import com.dorromex.zhsm.sleep.SleepRingActivity
import com.dorromex.zhsm.vip.VipChargeActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as RConfig
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** My tab (J56-J65): the header, its entries, the target / gentle-wake / ring settings and the sleep share card. */
@RunWith(RobolectricTestRunner::class)
@RConfig(qualifiers = "w360dp-h640dp-xhdpi")
class MyTabJobsTest {
    private lateinit var main: ActivityController<MainActivity>
    /**
     * The fragment at index 2 is cast to MyFragment, so all the view lookups below go through that
     * fragment's root view.
     */
    private val fragment get() = main.get().fragments[2] as MyFragment
    private fun text(id: Int) = fragment.requireView().findViewById<TextView>(id).text.toString()
    private fun view(id: Int): View = fragment.requireView().findViewById(id)

    @After
    fun reset() {
        // Social.shared is static and records a share, so it is cleared after each test.
        Social.shared = null
    }

    /** MainActivity on the My tab, signed in by SMS as [phone] when given, with the started-activity queue emptied. */
    private fun openMy(phone: String?) {
        main = AppHost.openMain()
        if (phone != null) {
            AppHost.loginBySms(phone)
            // A non-empty name shows that the signed-in profile has reached the header.
            assertTrue(AppHost.idleUntil { text(R.id.name).isNotEmpty() })
        }
        main.get().findViewById<View>(R.id.my).performClick()
        // Each call removes one queued intent, so the loop empties the queue and leaves only the
        // intents started by later taps.
        while (shadowOf(main.get()).nextStartedActivity != null) Unit
    }

    /**
     * Set to nine hours before now in epoch seconds, rounded down to a whole minute. For example,
     * 1,000,000,000 becomes 999,967,600, then 16,666,126 after the division by 60, then
     * 999,967,560.
     */
    private val nightStart = (System.currentTimeMillis() / 1000 - 9 * 3600) / 60 * 60

    /** A night the sleep tab uploaded earlier (J49): six 90-minute cycles, 10 min awake at the start of each. */
    private fun storeNight() {
        // The four parts add up to the period: 600 + 2400 + 1800 + 600 = 5400 seconds.
        val cycle = mapOf("period_time" to 5400, "wake_up_time" to 600, "light_sleep_time" to 2400,
            "deep_sleep_time" to 1800, "dream_time" to 600)
        // The wake time is 6 × 5400 = 32,400 seconds after the start, so the night spans exactly
        // nine hours and ends at about now.
        val r = AppHost.api("User_sleep/save_sleep_report", "start_sleep_time" to "$nightStart",
            "wake_up_time" to "${nightStart + 6 * 5400}", "period_list" to JSON.toJSONString(List(6) { cycle }))
        // A status of 1 is taken as a saved report; every later check depends on the night being
        // stored.
        assertEquals(1, r.getIntValue("status"))
    }

    /** The user comes back to MainActivity (from the lock screen, a finished screen...). */
    private fun backToMain() {
        // The full pause, stop, restart, start, resume sequence runs whatever the screens reload
        // when the user comes back.
        main.pause().stop().restart().start().resume()
    }

    private fun tap(v: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up share one timestamp and position, so the view sees a single tap at (x,
            // y).
            val e = MotionEvent.obtain(t, t, action, x, y, 0)
            v.dispatchTouchEvent(e)
            e.recycle()
        }
    }

    @Test
    fun j56_headerShowsTheServersProfileAndLastNight() {
        openMy("13800005601")
        storeNight()
        backToMain()
        // The day counter reading "1天" means the stored night has reached the header, so the other
        // fields can be read.
        assertTrue(AppHost.idleUntil { text(R.id.daynum) == "1天" })
        val me = AppHost.me()
        assertEquals("用户5601", text(R.id.name))
        assertEquals(me.getString("sleep_length"), text(R.id.sleeplength))
        assertEquals(me.getString("sleep_level"), text(R.id.sleepquality))
        // These are the values the test expects for a new account that has not chosen a target, a
        // ring or VIP.
        assertEquals("08时00分", text(R.id.sleep_target))
        assertEquals("闹钟1", text(R.id.ringname))
        assertEquals("畅想VIP 功能，提供更多睡眠服务", text(R.id.viphint))
        assertEquals("开通会员", text(R.id.kaitong))
        assertEquals(View.VISIBLE, view(R.id.sleepview).visibility)
        assertEquals(View.GONE, view(R.id.nodata).visibility)
        backToMain() // the header is asked for again, and the app is closed before the answers come
        // The sleep lets the new requests get under way; destroying the activity before the settle
        // means their answers arrive after it is gone, and the test only needs that to pass
        // without an exception.
        Thread.sleep(500)
        main.pause().stop().destroy()
        AppHost.settle(100)
    }

    @Test
    fun j56_vipMemberSeesTheEndDateAndViewMembership() {
        openMy("13800005602")
        val goods = AppHost.api("Vip_pay/vipprice").getJSONArray("data").getJSONObject(0)
        // The first VIP offer is ordered through the API, then markPaid on the latest order id
        // makes it paid, just as a completed payment would.
        AppHost.api("Vip_pay/pay_vip", "goods_id" to goods.getString("id"), "price" to goods.getString("price"),
            "vip_time" to goods.getString("vip_time"), "pay_type" to "2")
        assertTrue(AppHost.server.markPaid(AppHost.server.lastOrderId()!!))
        backToMain()
        assertTrue(AppHost.idleUntil { text(R.id.kaitong) == "查看会员" })
        // vip_endtime is in seconds, so it is multiplied by 1000 before being formatted as a date.
        val end = SimpleDateFormat("yyyy-MM-dd").format(AppHost.me().getLongValue("vip_endtime") * 1000)
        assertEquals("会员有效期至$end", text(R.id.viphint))
    }

    @Test
    fun j57_j59_loggedOutHeaderAndEntriesAskForLogin() {
        openMy(null)
        assertEquals(View.VISIBLE, view(R.id.login).visibility)
        // INVISIBLE keeps the info row's space in the layout, while the setting box is GONE.
        assertEquals(View.INVISIBLE, view(R.id.llinfo).visibility)
        assertEquals(View.GONE, view(R.id.setbox).visibility)
        assertEquals(View.VISIBLE, view(R.id.nodata).visibility)
        assertEquals("- -", text(R.id.sleeplength))
        assertEquals("- -", text(R.id.sleepquality))
        for (id in listOf(R.id.login, R.id.set, R.id.kaitong, R.id.info)) {
            view(id).performClick()
            AppHost.follow(main.get(), LoginActivity1::class.java)
        }
    }

    @Test
    fun j58_chartTapShowsThePhaseAndItsTimes() {
        openMy("13800005801")
        storeNight()
        backToMain()
        assertTrue(AppHost.idleUntil { view(R.id.sleepview).visibility == View.VISIBLE })
        // A tap at x = 1 hits the chart's first phase, the 600 seconds awake at the start of the
        // first cycle.
        tap(view(R.id.sleepview), 1f, 10f)
        val hm = SimpleDateFormat("HH:mm")
        // The expected label is the awake phase from nightStart to nightStart + 600, both shown as
        // HH:mm.
        assertEquals("清醒\n${hm.format(Date(nightStart * 1000))}-${hm.format(Date((nightStart + 600) * 1000))}",
            text(R.id.sleep_data))
    }

    @Test
    fun j59_entriesOpenSettingsVipInfoAndReport() {
        openMy("13800005901")
        storeNight()
        backToMain()
        // The report entry only appears once the night's data has loaded, so it is awaited before
        // the entries are tapped.
        assertTrue(AppHost.idleUntil { view(R.id.moreinfo).visibility == View.VISIBLE })
        view(R.id.set).performClick()
        AppHost.follow(main.get(), SettingActivity::class.java)
        view(R.id.kaitong).performClick()
        AppHost.follow(main.get(), VipChargeActivity::class.java)
        view(R.id.info).performClick()
        AppHost.follow(main.get(), PerfectInformationActivity::class.java)
        view(R.id.moreinfo).performClick()
        AppHost.follow(main.get(), SleepReportActivity::class.java)
    }

    /** The hour is chosen first; opened again, only the minutes are changed and the chosen hour must stay. */
    @Test
    fun j60_sleepTargetIsSavedAndShown() {
        openMy("13800006001")
        // The first pass moves the hour wheel, for 09时00分. The second moves only the minute wheel,
        // for 09时01分, which also shows the hour picked in the first pass was kept.
        for ((wheel, shown) in listOf(R.id.whoure to "09时00分", R.id.wsecond to "09时01分")) {
            view(R.id.fltarget).performClick()
            val dialog = AppHost.latestDialog()!!
            // The settle lets the dialog lay out, so the wheel's width and height are real before
            // the tap position is worked out from them.
            AppHost.settle(100)
            val w = dialog.findViewById<View>(wheel)
            // A tap 100 px below the middle moves the wheel one value on, from 08 to 09 and from
            // 00 to 01, as the assertions expect.
            tap(w, w.width / 2f, w.height / 2f + 100f)
            AppHost.click(dialog, R.id.submit1)
            assertTrue(shown, AppHost.idleUntil { text(R.id.sleep_target) == shown })
            assertTrue(!dialog.isShowing)
        }
        // The server's stored hour and minute must match the shown target.
        assertEquals("09:01", AppHost.me().let { it.getString("sleep_hour") + ":" + it.getString("sleep_minute") })
    }

    /** Opened again and confirmed without a change, the window just chosen must stay. */
    @Test
    fun j61_gentleWakeIsSavedShownAndPosted() {
        openMy("13800006101")
        var posted: Int? = null
        // Records each value posted on "setawaken", so the test can check what the dialog sends
        // after each confirm.
        LiveEventBus.get<Int>("setawaken").observeForever { posted = it }
        // The first pass taps two rows of 96 px below the middle and gets 30. The second confirms
        // without touching the wheel, and must post and show 30 again.
        for (rows in listOf(2, 0)) {
            view(R.id.flawaken).performClick()
            val dialog = AppHost.latestDialog()!!
            AppHost.settle(100)
            val wheel = dialog.findViewById<View>(R.id.timelist)
            if (rows > 0) tap(wheel, wheel.width / 2f, wheel.height / 2f + rows * 96f)
            AppHost.click(dialog, R.id.submit3)
            assertTrue(AppHost.idleUntil { posted != null })
            assertEquals(30, posted)
            posted = null
            AppHost.settle()
            assertEquals("30分钟", text(R.id.awaken))
        }
        assertEquals("30", AppHost.me().getString("awaken"))
    }

    @Test
    fun j62_withoutSleepDataShareIsHiddenAndSaysNoData() {
        openMy("13800006201")
        assertTrue(AppHost.idleUntil { view(R.id.nodata).visibility == View.VISIBLE })
        assertEquals(View.GONE, view(R.id.share1).visibility)
        // With no sleep data, the share entry only gives a toast and starts no activity.
        view(R.id.share2).performClick()
        assertEquals("暂无睡眠数据", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(main.get()).nextStartedActivity)
    }

    @Test
    fun j62_j63_qualityCardIsFilledAndShared() {
        openMy("13800006202")
        storeNight()
        backToMain()
        assertTrue(AppHost.idleUntil { view(R.id.share2).visibility == View.VISIBLE })
        view(R.id.share2).performClick()
        val card = AppHost.follow(main.get(), ShareSleepActivity::class.java).get()
        // The card's "type" extra is 0 for the quality card and 1 for the length card.
        assertEquals(0, card.intent.getIntExtra("type", -1))
        val q = AppHost.api("User/sleep_quality").getJSONObject("data")
        // The card fills itself from its own request, so the level shown is awaited and then
        // compared with the same API's answer.
        assertTrue(AppHost.idleUntil { card.findViewById<TextView>(R.id.s_level).text.toString() == q.getString("sleep_level") })
        assertEquals("您的睡眠已超过全国${q.getString("sleepQualityRanking")}的用户", card.findViewById<TextView>(R.id.s_hint).text.toString())
        assertEquals(q.getString("sleep_time"), card.findViewById<TextView>(R.id.s_date).text.toString())
        assertEquals(q.getString("sleep_length"), card.findViewById<TextView>(R.id.s_time).text.toString())
        assertEquals("正常", card.findViewById<TextView>(R.id.s_type).text.toString())
        card.findViewById<View>(R.id.tocircle).performClick() // within the card's first 500 ms
        assertNotNull(Social.shared)
        Social.shared = null
        // Moves the looper clock 600 ms, past the card's first 500 ms, before the second share;
        // `shared` was cleared, so the check sees the new share.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        card.findViewById<View>(R.id.toweixin).performClick()
        assertNotNull(Social.shared)
        card.findViewById<View>(R.id.sclose).performClick()
        assertTrue(card.isFinishing)
    }

    @Test
    fun j62_j63_lengthCardIsFilledAndShared() {
        openMy("13800006203")
        storeNight()
        backToMain()
        assertTrue(AppHost.idleUntil { view(R.id.share1).visibility == View.VISIBLE })
        view(R.id.share1).performClick()
        val card = AppHost.follow(main.get(), ShareSleepActivity::class.java).get()
        assertEquals(1, card.intent.getIntExtra("type", -1))
        val l = AppHost.api("User/sleep_length").getJSONObject("data")
        assertTrue(AppHost.idleUntil { card.findViewById<TextView>(R.id.pjtime).text.toString() == l.getString("sleep_length") })
        assertEquals("您的睡眠已超过全国${l.getString("sleepLengthRanking")}的用户", card.findViewById<TextView>(R.id.shaped_hint).text.toString())
        // The length card is shared only after its first 600 ms have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        card.findViewById<View>(R.id.tocircle).performClick()
        assertNotNull(Social.shared)
        card.findViewById<View>(R.id.shapedclose).performClick()
        assertTrue(card.isFinishing)
    }

    @Test
    fun j64_afterLogoutTheHeaderRevertsToLoggedOut() {
        openMy("13800006401")
        assertTrue(AppHost.idleUntil { text(R.id.viphint) == "畅想VIP 功能，提供更多睡眠服务" })
        view(R.id.set).performClick()
        val settings = AppHost.follow(main.get(), SettingActivity::class.java).get()
        settings.findViewById<View>(R.id.logout).performClick()
        // Confirms the logout dialog that SettingActivity opens.
        AppHost.click(AppHost.latestDialog()!!, R.id.submit)
        AppHost.settle()
        // The VIP hint is cleared right after logout; the rest of the logged-out header is only
        // checked after backToMain.
        assertEquals("", text(R.id.viphint))
        backToMain()
        AppHost.settle()
        assertEquals(View.VISIBLE, view(R.id.login).visibility)
        assertEquals("- -", text(R.id.sleeplength))
    }

    @Test
    fun j65_ringChoiceIsStoredForTheAlarmAndTheServer() {
        openMy("13800006501")
        view(R.id.toring).performClick()
        val rings = AppHost.follow(main.get(), SleepRingActivity::class.java).get()
        val list = rings.findViewById<RecyclerView>(R.id.ringlist)
        // The ring list shows 11 rings, and the first row's marker is visible, which marks it as
        // the current choice for a new user.
        assertEquals(11, list.adapter!!.itemCount)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.rings).visibility)
        // Tapping position 2 stores that ring's file in preferences and sends the same position as
        // clock_ringing, as "2" on the server.
        row(2).performClick()
        assertEquals("zhudi3.mp3", Config.sharedpreference!!.getString("ring", ""))
        assertTrue(AppHost.idleUntil { AppHost.me().getString("clock_ringing") == "2" })
        rings.findViewById<View>(R.id.back).performClick()
        backToMain()
        // The header's ring name is only checked after returning to MainActivity.
        assertTrue(AppHost.idleUntil { text(R.id.ringname) == "竹笛" })
    }
}
