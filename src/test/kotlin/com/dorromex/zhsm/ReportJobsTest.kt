/*
 * Tests the sleep report screens for signed-in users against nights uploaded to the server
 * beforehand. night() builds one night ending at 07:00 Asia/Shanghai from lists of wake, light,
 * deep and dream seconds. reportScreen() signs in, uploads and opens the report from the My tab.
 * The tests then read the today page, touch its chart, switch to the week page, swipe between
 * weeks, open the share cards and check the VIP locks. Sign-in, tab switching, touches and text
 * reading come from SleepJobs.
 */
package com.dorromex.zhsm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.dorromex.zhsm.my.ShareSleepActivity
import com.dorromex.zhsm.sleep.SleepReportActivity
import com.dorromex.zhsm.vip.VipChargeActivity
import com.dorromex.zhsm.widget.SleepCartogramView
import com.dorromex.zhsm.widget.SleepTimeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Other test classes run under RobolectricTestRunner with a tall screen; this one inherits its
 * setup from SleepJobs.
 */
class ReportJobsTest : SleepJobs() {
    /**
     * Read on each access in the same zone that night() uses, so the dates the tests compute match
     * the uploaded nights.
     */
    private val today: LocalDate get() = LocalDate.now(ZoneId.of("Asia/Shanghai"))

    /** A night uploaded earlier: 23:00 the day before [wakeDay] until 07:00; periods are wake/light/deep/dream seconds. */
    private fun night(wakeDay: LocalDate, mood: Int, vararg periods: List<Long>) {
        // For example, wakeDay at 07:00 Shanghai time as epoch seconds; the start 8 × 3600 s
        // earlier is 23:00 the previous day.
        val wake = wakeDay.atTime(7, 0).atZone(ZoneId.of("Asia/Shanghai")).toEpochSecond()
        // period_time is the sum of the four parts; for example 0 + 2700 + 1800 + 900 gives a 5400
        // s, 90-minute cycle.
        val list = periods.map { p -> mapOf("period_time" to p.sum(), "wake_up_time" to p[0], "light_sleep_time" to p[1], "deep_sleep_time" to p[2], "dream_time" to p[3]) }
        // An 8-hour goal with the alarm at the wake time; the whole night is 600 + 5 × 5400 + 1200
        // = 28800 s, the 8 hours from 23:00 to 07:00.
        AppHost.api("User_sleep/save_sleep_report", "sleep_purpose_hour" to 8, "sleep_purpose_minute" to 0, "sleep_mood" to mood,
            "start_sleep_time" to wake - 8 * 3600, "wake_up_time" to wake, "alarm_clock_time" to wake, "awaken" to 30, "is_awake" to 1,
            "period_list" to JSON.toJSONString(list))
    }

    /** Last night: 10 min awake, five 90-min cycles and a last 20-min one (7 h 50 asleep, 2 h 36 deep). */
    private fun lastNight() = night(today, 2, listOf(600L, 0, 0, 0), *Array(5) { listOf(0L, 2700, 1800, 900) }, listOf(0L, 600, 400, 200))

    /** The signed-in user (with [nights] uploaded before) opens the report from the My tab's 更多. */
    private fun openReport(phone: String, nights: () -> Unit = {}): SleepReportActivity = reportScreen(phone, nights).get()

    /**
     * Returns the controller so a test can pause and resume the report, as j55 does after paying.
     */
    private fun reportScreen(phone: String, nights: () -> Unit = {}): ActivityController<SleepReportActivity> {
        inChina()
        val main = login(phone)
        nights()
        tab(main, R.id.my)
        main.get().findViewById<View>(R.id.moreinfo).performClick()
        // Builds the report from the intent that the 更多 tap started.
        val report = AppHost.follow(main.get(), SleepReportActivity::class.java)
        AppHost.settle()
        return report
    }

    /**
     * Three events 50 ms apart at height 600 make a horizontal drag; a rightward drag goes to the
     * older week.
     */
    private fun swipe(a: SleepReportActivity, fromX: Float, toX: Float) {
        listOf(Triple(MotionEvent.ACTION_DOWN, fromX, 0L), Triple(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50L),
            Triple(MotionEvent.ACTION_UP, toX, 100L)).forEach { (action, x, t) ->
            val e = MotionEvent.obtain(0, t, action, x, 600f, 0)
            // Sent through the activity so its registered touch listeners see the whole gesture.
            a.dispatchTouchEvent(e)
            // Each event is recycled once it has been sent.
            e.recycle()
        }
        AppHost.settle()
    }

    @Test
    fun j51_reportScreen_todayAndWeekPages() {
        val report = openReport("13800005101")
        val today = report.todayFragment!!
        val week = report.weekFragment!!
        // The report opens on the today page.
        assertEquals(listOf(true, false), listOf(today.isVisible, week.isVisible))
        assertEquals(Color.parseColor("#489A7E"), report.findViewById<TextView>(R.id.tabtoday).currentTextColor)
        report.findViewById<View>(R.id.tabweek).performClick()
        // Gives the page switch 300 ms before the visibility is checked.
        AppHost.settle(300)
        assertEquals(listOf(false, true), listOf(today.isVisible, week.isVisible))
        assertEquals(Color.parseColor("#489A7E"), report.findViewById<TextView>(R.id.tabweek).currentTextColor)
    }

    @Test
    fun j51_j52_reportClosedBeforeItsAnswers() {
        inChina()
        val main = login("13800005102")
        lastNight()
        tab(main, R.id.my)
        /** The user leaves the report while the server's answers are on their way; [shown] lets the first one in. */
        fun openAndLeave(shown: Boolean): SleepReportActivity {
            // Builds the report by hand instead of through reportScreen, so the test controls
            // which posted tasks run before it closes.
            main.get().findViewById<View>(R.id.moreinfo).performClick()
            val screen = Robolectric.buildActivity(SleepReportActivity::class.java, shadowOf(main.get()).nextStartedActivity)
                .create().start().resume()
            val today = screen.get().todayFragment!!
            // Gives the report's requests real time to be answered and posted.
            Thread.sleep(500)
            if (shown) {
                // Runs at most 50 tasks, one at a time, stopping once today's report is set, so
                // the chart's answer stays queued while the screen closes.
                repeat(50) { if (today.todayReport == null) shadowOf(Looper.getMainLooper()).runOneTask() }
                assertTrue(today.todayReport != null) // today's report is shown; its chart's data is on its way
                Thread.sleep(500)
            }
            // Destroys the screen while answers are still on their way, and settle() then delivers
            // them to the closed screen.
            screen.pause().stop().destroy()
            AppHost.settle()
            return screen.get()
        }
        openAndLeave(false)
        // The first pass closes before any answer; the second closes after today's report but
        // before the chart's data.
        assertTrue(openAndLeave(true).myOnTouchListeners.isEmpty()) // the week chart no longer takes its touches
    }

    @Test
    fun j52_todayReport_fromTheStoredNight() {
        val report = openReport("13800005201") { lastNight() }
        // The level text appears only once the stored night has been loaded.
        assertTrue(AppHost.idleUntil { text(report, R.id.sleep_level).isNotEmpty() })
        assertEquals(today.toString() + " 睡眠记录", text(report, R.id.reportDay))
        assertEquals(listOf("23:00", "07:00", "7小时50分", "2小时36分", "1小时28分", "优秀", "8小时0分", "06:30-07:00"),
            listOf(R.id.stime, R.id.etime, R.id.sleeplength, R.id.deeplength, R.id.dreamlength, R.id.sleep_level, R.id.target_time, R.id.wake_time)
                .map { text(report, it) })
        assertEquals(listOf("未达目标", "正常", "正常", "正常", "已响铃"),
            listOf(R.id.target_status, R.id.sleep_status, R.id.deep_status, R.id.dream_status, R.id.wake_status).map { text(report, it) })
        val rows = report.findViewById<LinearLayout>(R.id.lltime)
        // 23:10 is 600 s after 23:00, and the first deep sleep starts 2700 s of light later, at
        // 23:55.
        assertEquals(listOf("入睡时间:23:00", "进入睡眠:23:10", "第一次进入深睡:23:55", "清醒状态：07:00"), (0 until rows.childCount).map {
            rows.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() + rows.getChildAt(it).findViewById<TextView>(R.id.time).text
        })
        val moods = report.findViewById<GridLayout>(R.id.moodsview)
        // lastNight uploads mood 2, and the mood grid shows its child 1 fully opaque.
        assertEquals(1f, ((moods.getChildAt(1) as LinearLayout).getChildAt(0)).alpha)

        val chart = report.findViewById<SleepCartogramView>(R.id.sleepview1)
        assertTrue(AppHost.idleUntil { chart.visibility == View.VISIBLE && chart.values.size == 28 })
        // 4200 of the night's 28800 s is 00:10, midway through the first deep sleep.
        val x = chart.width * (600 + 2700 + 900) / 28800f // inside the first deep sleep, 23:55-00:25
        touch(chart, MotionEvent.ACTION_DOWN, x, 100f)
        touch(chart, MotionEvent.ACTION_UP, x, 100f)
        // Touching down and up at that point shows the stage and its span.
        assertEquals("深睡\n23:55-00:25", text(report, R.id.sleep_data))
    }

    @Test
    fun j53_todayShare_lengthAndQualityCards() {
        val report = openReport("13800005301") { lastNight() }
        // Each button's started intent is taken at once, so the second tap's intent is not
        // confused with the first.
        val started = listOf(R.id.share1, R.id.share2).map {
            report.findViewById<View>(it).performClick()
            shadowOf(report).nextStartedActivity
        }
        assertTrue(started.all { it.component!!.className == ShareSleepActivity::class.java.name })
        // Extra type 1 for share1 and 0 for share2.
        assertEquals(listOf(1, 0), started.map { it.getIntExtra("type", -1) }) // length card, quality card
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the curve is drawn for real
    fun j54_weekReport_andFlingToTheOlderWeek() {
        val report = openReport("13800005401") {
            lastNight()
            // A night one week earlier: 14400 s, 4 hours.
            night(today.minusDays(7), 1, listOf(0L, 7200, 3600, 3600)) // 4 h, 1 h deep
        }
        report.findViewById<View>(R.id.tabweek).performClick()
        // The week shown runs from Monday of the current week; range formats it, for example
        // yyyy.MM.dd-MM.dd.
        val monday = today.with(DayOfWeek.MONDAY)
        val range = { m: LocalDate -> m.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")) + "-" + m.plusDays(6).format(DateTimeFormatter.ofPattern("MM.dd")) }
        assertTrue(AppHost.idleUntil { text(report, R.id.starttime) == range(monday) })
        val curve = report.findViewById<SleepTimeView>(R.id.sleepview)
        // Native graphics draws real pixels, so two drawings of the curve can be compared with
        // sameAs.
        fun drawn() = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).also { curve.draw(Canvas(it)) }
        assertTrue(drawn().sameAs(drawn())) // a redraw draws the same curve
        // 28200 s against 14400 s asleep is 1.96 times, shown as 95% more; 9400 s against 3600 s
        // deep is 2.61 times, shown as 161% more.
        assertEquals(listOf("7小时50分", "比上周增长95%", "比上周增长161%", "7小时50分", "4小时0分", "2小时36分", "1小时0分"),
            listOf(R.id.avg_time, R.id.bszzz, R.id.bszzz1, R.id.this_week_time_hint, R.id.last_week_time_hint,
                R.id.this_week_deep_hint, R.id.last_week_deep_hint).map { text(report, it) })

        // Swiping right moves to the previous week, whose average is the 4-hour night.
        swipe(report, 100f, 500f) // to the right: the week before
        assertTrue(AppHost.idleUntil { text(report, R.id.starttime) == range(monday.minusWeeks(1)) })
        assertEquals(listOf("4小时0分", "比上周增长100%"), listOf(text(report, R.id.avg_time), text(report, R.id.bszzz)))
        // Swiping left returns to the current week.
        swipe(report, 500f, 100f) // back to this week
        assertTrue(AppHost.idleUntil { text(report, R.id.starttime) == range(monday) })
    }

    @Test
    fun j55_weekVipLocks_forNonVip_openTheVipCenter_goneForVip() {
        // A non-VIP user with no nights uploaded; the week page's five locks appear once the user
        // has loaded.
        val screen = reportScreen("13800005501")
        val report = screen.get()
        val locks = listOf(R.id.lock1, R.id.lock2, R.id.lock3, R.id.lock4, R.id.lock5).map { report.findViewById<View>(it) }
        assertTrue(AppHost.idleUntil { locks.all { it.visibility == View.VISIBLE } })
        // Any lock opens the VIP center; lock3 is the one tapped here.
        locks[2].performClick()
        assertEquals(VipChargeActivity::class.java.name, shadowOf(report).nextStartedActivity.component!!.className)

        // Pays for VIP through the API, not through the VIP center's screens.
        AppHost.api("Vip_pay/pay_vip", "goods_id" to 1, "price" to 18, "vip_time" to 1, "pay_type" to 2)
        AppHost.server.markPaid(AppHost.server.lastOrderId()!!) // the pay provider confirms
        // Pausing and resuming, as on returning from the VIP center, makes the report reload the
        // user, and every lock is then hidden.
        screen.pause().resume() // back from the VIP center
        assertTrue(AppHost.idleUntil { locks.all { it.visibility == View.GONE } })
    }
}
