/*
 * Drives the app's nature-sound browser, meditation courses, single meditations and their VIP and
 * share gates the way a user would under Robolectric, then checks the screens, the intents the app
 * started and what the server reports afterwards. PlayJobs holds the shared steps. start() opens
 * MainActivity, optionally signed in. go() builds whichever activity the app last asked to start.
 * waitFor, pass and answered move the main looper, started services and real time along until a
 * condition holds. Every screen opened through these helpers is kept in opened and torn down in
 * reverse order after each test. start() must run first, because main and every started-intent
 * check depend on it.
 */
package com.dorromex.zhsm

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.dorromex.social.Social
import com.dorromex.zhsm.dialog.KaiTongVipDialog
import com.dorromex.zhsm.dialog.ShareDialog
import com.dorromex.zhsm.login.LoginActivity1
import com.dorromex.zhsm.nature.MeditaionSingleActivity
import com.dorromex.zhsm.nature.MeditationClassActivity
import com.dorromex.zhsm.nature.NatureActivity
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.play.PlayMusicActivity
import com.dorromex.zhsm.play.PlayMusicService
import com.dorromex.zhsm.utils.GetMyInfoUtil
import com.dorromex.zhsm.vip.VipChargeActivity
import com.dorromex.zhsm.widget.PlayProgressView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Steps shared by the nature / meditation / player job tests: a user's taps, the host's clock, the server's records. */
abstract class PlayJobs {
    /**
     * Controllers in the order they were opened; closeScreens walks them reversed so a screen is
     * destroyed before the one that launched it, and ctl() finds a controller by its activity's
     * identity.
     */
    private val opened = ArrayList<ActivityController<*>>()
    /**
     * Set only by start(); any helper that touches main before start() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var main: MainActivity
    /**
     * Looked up again on each access rather than cached, so it reflects the service instance
     * AppHost holds at that moment.
     */
    val service: PlayMusicService get() = AppHost.service(PlayMusicService::class.java)

    @Before
    fun hostMedia() {
        // Every MediaPlayer reports a 60000 ms duration and no preparation delay; this is why
        // players show 01:00, the ring's total is 60000 and pass(61_000) runs a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
    }

    @After
    fun closeScreens() {
        // Clears a share failure a test may have set (j33 does), so it cannot leak into the next
        // test.
        Social.shareError = null
        // Undoes the 1 ms frame delay that start() sets.
        ShadowChoreographer.reset()
        // The player's timer is cancelled before destruction so it posts no more refreshes;
        // runCatching covers controllers a test has already destroyed itself, as j22 and j32 do.
        opened.reversed().forEach { c ->
            (c.get() as? PlayMusicActivity)?.timer?.cancel()
            runCatching { c.pause().stop().destroy() }
        }
    }

    /** MainActivity after the consent, as a guest or signed in with [phone] (one number per test: the server lives on).
     *  Each frame moves Robolectric's clock on by its frame delay: 1 ms here, so that the screens' own short delays
     *  (the player's 10 / 20 ms refreshes) keep their order. */
    fun start(phone: String? = null) {
        // Registered in opened so closeScreens tears it down.
        main = AppHost.openMain().also { opened += it }.get()
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1))
        // With no phone the app stays a guest; each test passes a different number because the
        // server keeps users between tests.
        if (phone != null) AppHost.loginBySms(phone)
    }

    /** The screen the app started last; the service connections it asks for in onCreate arrive before its first frame. */
    fun <T : Activity> go(type: Class<T>): T {
        // nextStartedActivity takes the intent off the queue, so a started() or clearStarted()
        // call between the tap and go() would take the intent away from go().
        val intent = shadowOf(main).nextStartedActivity
        // Fails on the wrong screen before building it, so a mismatch reports the class name
        // rather than a later crash.
        assertEquals(type.name, intent.component?.className)
        val c = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume()
        opened += c
        // Runs the queued tasks, including the service connections requested in onCreate, before
        // visible() draws the first frame.
        shadowOf(Looper.getMainLooper()).idle()
        return c.visible().get()
    }

    /**
     * Throws NoSuchElementException for an activity that these helpers did not open.
     */
    fun ctl(a: Activity) = opened.first { it.get() === a }

    /** Runs the app (answers, started services, the clock) until [done]; fails after 8 s. */
    fun waitFor(what: String = "", done: () -> Boolean) {
        // The deadline is wall-clock time, while each loop moves Robolectric's clock by at least
        // 20 ms, so a slow condition can advance the app's clock well past 8 s.
        val end = System.currentTimeMillis() + 8000
        while (true) {
            pass(20)
            // A condition that throws, for example on a missing view or adapter, counts as not
            // done yet instead of failing the test.
            if (runCatching(done).getOrDefault(false)) return
            if (System.currentTimeMillis() > end) fail("timed out: $what")
            // The real sleep gives threads outside the main looper, such as network answers, time
            // to post their results.
            Thread.sleep(10)
        }
    }

    /**
     * Services started before the clock moves and services started by tasks during idleFor are
     * both delivered, and the final idle() runs whatever those deliveries posted.
     */
    fun pass(ms: Long) {
        AppHost.deliverStartedServices()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        AppHost.deliverStartedServices()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets a request the app makes now (some after a short delay) be answered and the answer reach the screen. */
    fun answered() {
        // The first 100 ms lets delayed requests go out; settle() lets their answers arrive, and
        // the last 20 ms lets the screens apply them.
        pass(100)
        AppHost.settle()
        pass(20)
    }

    /**
     * Throws while the service has no player yet; inside waitFor that simply counts as not
     * playing.
     */
    fun playing() = service.mediaPlayer!!.isPlaying

    fun Activity.shown(id: Int) = findViewById<View>(id).visibility
    fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
    }

    fun RecyclerView.row(i: Int): View {
        // A row's view holder exists only after the list is laid out and bound, so this waits for
        // it; a row that never binds ends in a timeout.
        waitFor("row $i") { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Unbound positions are dropped, so the result can be shorter than itemCount; items() relies
     * on that to tell when the list is complete.
     */
    fun RecyclerView.names() = (0 until (adapter?.itemCount ?: 0))
        .mapNotNull { findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.name)?.text?.toString() }

    /** The rows of a list once its answer has arrived. */
    fun RecyclerView.items(): List<String> {
        // Requires every adapter item to be bound with a name, not just a non-empty list, so a
        // half-laid-out list is never returned; a missing adapter throws and counts as not ready.
        waitFor("list") { names().let { it.isNotEmpty() && it.size == adapter!!.itemCount } }
        return names()
    }

    fun <T : Dialog> dialog(type: Class<T>): T {
        // Requires the latest dialog to be both of this type and showing, so an older dialog of
        // the same type that was dismissed does not match.
        waitFor(type.simpleName) { ShadowDialog.getLatestDialog().let { type.isInstance(it) && it.isShowing } }
        return type.cast(ShadowDialog.getLatestDialog())
    }

    fun clearStarted() {
        // Empties the started-activity queue so that the next started() sees only what the next
        // tap starts.
        while (shadowOf(main).nextStartedActivity != null) Unit
    }

    /**
     * Fails with a null error when the app started nothing, because the result is declared
     * non-null.
     */
    fun startedIntent(): Intent = shadowOf(main).nextStartedActivity
    /**
     * Null when nothing was started; j21 uses that to show that a tap opened no screen.
     */
    fun started(): String? = shadowOf(main).nextStartedActivity?.component?.className

    fun toast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    // ---- the server's records (the stand-in's API, as the app would ask it) ----

    /** Audio [id] as the server lists it to this user under [route]. */
    fun audio(route: String, id: String, vararg p: Pair<String, String>): JSONObject {
        // Always asks for page 1 plus the given parameters, so a record beyond the first page is
        // not found.
        val data = AppHost.api(route, "page" to "1", *p)["data"]
        // The answer's data may be an object holding list or audio, or the array itself; any other
        // shape throws ClassCastException.
        val list = (data as? JSONObject)?.let { it.getJSONArray("list") ?: it.getJSONArray("audio") } ?: data as JSONArray
        // first() throws when the id is not on that page.
        return list.map { it as JSONObject }.first { it.getString("id") == id }
    }

    /** The user pays a month of VIP (the pay provider confirms) and the app reloads the user. */
    fun becomeVip() {
        // Places the order straight through the API rather than through the VIP screens.
        AppHost.api("Vip_pay/pay_vip", "goods_id" to "1", "price" to "18", "vip_time" to "1", "pay_type" to "1")
        // Marks as paid the order that the call above just created.
        AppHost.server.markPaid(AppHost.server.lastOrderId()!!)
        GetMyInfoUtil().getinfo { }
        // The user counts as VIP only once the reloaded user in MyApp has isvip == 1.
        waitFor("vip") { MyApp.instance.user_2.isvip == 1 }
    }

    // ---- the screens of these jobs ----

    /** A home tile → NatureActivity. */
    fun home(tile: Int): NatureActivity {
        // Each call opens a new NatureActivity; earlier ones stay open until teardown.
        main.tap(tile)
        return go(NatureActivity::class.java)
    }

    fun NatureActivity.list(): RecyclerView = findViewById(R.id.musiclist)
    /**
     * Waits for the picker row to bind before clicking it.
     */
    fun NatureActivity.pickAt(i: Int) = findViewById<RecyclerView>(R.id.pickerlist).row(i).performClick()
    fun MeditationClassActivity.lessons(): RecyclerView = findViewById(R.id.chapterlist)

    /** Home 冥想 → 系列课程 → course [i] (0 七天睡眠改善, VIP; 1 呼吸冥想入门, free). */
    fun course(i: Int): MeditationClassActivity {
        // Index 1 of the meditation picker is the course list; each items() call waits for the
        // answer that the previous step asked for.
        val nature = home(R.id.mingx)
        nature.list().items()
        nature.pickAt(1)
        nature.list().items()
        nature.list().row(i).performClick()
        // The course screen is only built once its lessons have loaded, so callers can tap rows at
        // once.
        val c = go(MeditationClassActivity::class.java)
        c.lessons().items()
        return c
    }

    /** The player the app opened last, once it shows its track. */
    fun player(): PlayMusicActivity {
        val p = go(PlayMusicActivity::class.java)
        // A non-null controller and a non-empty title show that the service has connected and the
        // track is loaded.
        waitFor("player") { p.controller != null && p.text(R.id.mtitle).isNotEmpty() }
        return p
    }
}

/**
 * Runs on a tall screen so more list rows are bound at once and row() can reach them.
 */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w360dp-h1200dp")
class NatureJobsTest : PlayJobs() {

    /**
     * The picker entry drawn in #489A7E is taken as the selected category; single() fails if none
     * or more than one is in that colour.
     */
    private fun NatureActivity.highlighted(): String {
        val picker = findViewById<RecyclerView>(R.id.pickerlist)
        waitFor("picker") { picker.childCount > 0 }
        return (0 until picker.childCount).map { picker.getChildAt(it).findViewById<TextView>(R.id.title) }
            .single { it.currentTextColor == Color.parseColor("#489A7E") }.text.toString()
    }

    @Test
    fun j20_homeTiles_openTheirCategoryOrTab() {
        start()
        val sounds = mapOf("放松" to listOf("细雨", "雷雨夜", "屋檐雨滴"), "欢乐" to listOf("林间鸟鸣"),
            "白噪音" to listOf("海浪拍岸", "深海"), "难眠" to listOf("山间溪流"))
        // The ziran tile lands on the same 放松 category as fsbox, so both expect the same three
        // sounds.
        for ((tile, category) in listOf(R.id.nmbox to "难眠", R.id.fsbox to "放松", R.id.hlbox to "欢乐",
                R.id.bzybox to "白噪音", R.id.ziran to "放松")) {
            val nature = home(tile)
            assertEquals(sounds[category], nature.list().items())
            assertEquals(category, nature.highlighted())
        }
        val meditation = home(R.id.mingx)
        assertEquals(listOf("睡前放松", "身体扫描", "深夜独白", "数羊入眠"), meditation.list().items())
        assertEquals("单节冥想", meditation.highlighted())
    }

    @Test
    fun j21_browser_categoriesAndTabsLeadToPlayerAndCourse() {
        // A signed-in user, so taps on locked items lead to the VIP paths rather than to login.
        start("13900000021")
        val nature = home(R.id.ziran)
        nature.list().items()
        val picker = nature.findViewById<RecyclerView>(R.id.pickerlist)
        // Two category taps in a row; expecting 白噪音's sounds checks that the later selection wins
        // even if 欢乐's answer comes last.
        listOf(picker.row(1), picker.row(2)).forEach { it.performClick() } // 欢乐, then 白噪音 before 欢乐's list came
        assertEquals(listOf("海浪拍岸", "深海"), nature.list().items())
        // Only the intent from the next row tap should be checked.
        clearStarted()
        nature.list().row(0).performClick()
        val play = startedIntent()
        assertEquals(PlayMusicActivity::class.java.name, play.component!!.className)
        assertTrue(play.getBooleanExtra("fromNature", false))
        @Suppress("UNCHECKED_CAST")
        assertEquals("海浪拍岸", (play.getSerializableExtra("bean") as ArrayList<SingleClass>)[play.getIntExtra("position", -1)].name)

        nature.tap(R.id.tabmeditation)
        nature.list().items()
        // Picker index 1 is the course list on the meditation tab.
        nature.pickAt(1)
        assertEquals(listOf("七天睡眠改善", "呼吸冥想入门"), nature.list().items())
        nature.list().row(0).performClick()
        // Opening course 0 passes its id 301, the pid used for its lessons in j23 and j24.
        assertEquals("301", startedIntent().getStringExtra("pid"))

        nature.tap(R.id.tabvip)
        assertEquals(listOf("身体扫描", "深夜独白"), nature.list().items())
    }

    @Test
    fun j21_browserVipGating_loginVipCenterOrShareUnlock() {
        // A guest, so a VIP row opens the login screen.
        start()
        var nature = home(R.id.fsbox)
        nature.list().items()
        clearStarted()
        nature.list().row(1).performClick() // 雷雨夜 (VIP), logged out
        assertEquals(LoginActivity1::class.java.name, started())

        // Signs in while the old browser stays open; home() opens a fresh one, which sees the
        // signed-in user.
        AppHost.loginBySms("13900000121")
        nature = home(R.id.fsbox)
        nature.list().items()
        clearStarted()
        nature.list().row(1).performClick() // a VIP nature sound is not share-unlockable
        assertEquals(VipChargeActivity::class.java.name, started())

        nature.tap(R.id.tabvip)
        nature.list().items()
        nature.list().row(0).performClick() // 身体扫描: VIP, shareable
        // agree in the VIP dialog leads to the share dialog; the toast confirms the server
        // recorded the unlock.
        AppHost.click(dialog(KaiTongVipDialog::class.java), R.id.agree)
        AppHost.click(dialog(ShareDialog::class.java), R.id.toweixin)
        toast("分享成功，已解锁")
        clearStarted()
        // After the unlock the same row opens the player instead of a dialog.
        nature.list().row(0).performClick()
        assertEquals(PlayMusicActivity::class.java.name, started())

        // The share goes through, but the server keeps 203 locked.
        nature.list().row(1).performClick() // 深夜独白: VIP, the server does not unlock it by a share
        AppHost.click(dialog(KaiTongVipDialog::class.java), R.id.agree)
        AppHost.click(dialog(ShareDialog::class.java), R.id.toweixin)
        answered()
        // Read from the server, not the screen, so it checks that no unlock was recorded.
        assertEquals("0", audio("User/vip_audio", "203").getString("is_audition"))
        nature.list().row(1).performClick()
        dialog(KaiTongVipDialog::class.java)
        // started() was emptied at 276, so null means the second tap opened neither the player nor
        // the VIP center.
        assertEquals(null, started())
    }

    @Test
    fun j22_courseScreen_showsCourseAndLessons() {
        // A signed-in non-VIP user, so course 0 shows its VIP badge and locked lessons.
        start("13900000022")
        val c = course(0)
        assertEquals("七天睡眠改善", c.text(R.id.name))
        assertEquals("3节", c.text(R.id.classnum))
        assertEquals("七节课带你认识睡眠、调整作息、养成好的睡眠习惯。", c.text(R.id.content))
        assertEquals(View.VISIBLE, c.shown(R.id.vipimg))
        assertEquals(listOf("第一课 认识睡眠", "第二课 规律作息", "第三课 睡前仪式"), c.lessons().items())
        // Lesson 0 offers a share button while lesson 1 offers only the VIP button, which matches
        // their unlock rules in j23.
        assertEquals(View.VISIBLE, c.lessons().row(0).findViewById<View>(R.id.share).visibility)
        assertEquals(View.VISIBLE, c.lessons().row(1).findViewById<View>(R.id.vipbtn).visibility)
        assertEquals("成为VIP听正式版", c.text(R.id.ktvip))
        // Destroyed here so the unbind can be checked; the later teardown's runCatching absorbs
        // the second destroy.
        ctl(c).pause().stop().destroy() // closed: it gives its service connection back
        assertTrue(c.myConnection in shadowOf(RuntimeEnvironment.getApplication()).unboundServiceConnections)
    }

    @Test
    fun j22_j27_j29_screensBeforeThePlayerServiceConnects() {
        start("13900000029")
        // Plays a lesson first so the service has a track before binding is cut off.
        course(1).lessons().row(0).performClick()
        player()
        waitFor("playing") { playing() }
        val app = RuntimeEnvironment.getApplication()
        // From here on Robolectric refuses binds to PlayMusicService, so every screen opened
        // afterwards runs without a connection.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, PlayMusicService::class.java)) // slow to connect
        main.tap(R.id.musicpro)
        // The musicpro button opens the player with type 3.
        assertEquals(3, go(PlayMusicActivity::class.java).intent.getIntExtra("type", 0))
        pass(100) // its 30 ms refresh runs without the service
        val c = course(1) // the lessons arrive before the service
        c.lessons().row(1).performClick()
        go(PlayMusicActivity::class.java)
        pass(100)
        // single(0) goes through the VIP center to the first VIP audio; its bottom ring is tapped
        // while that screen has no service.
        single(0).findViewById<View>(R.id.stopbar).findViewById<View>(R.id.proview).performClick()
        toast("暂无音乐播放")
    }

    @Test
    fun j23_lessonTap_freeLessonOpensPlayer() {
        // The course is free, so a signed-in user can open any lesson.
        start("13900000023")
        val c = course(1)
        clearStarted()
        c.lessons().row(1).performClick()
        val play = startedIntent()
        assertEquals(PlayMusicActivity::class.java.name, play.component!!.className)
        // type 2 and classtype 2 mark a course lesson; position 1 is the tapped row.
        assertEquals(listOf(2, 2, 1), listOf("type", "classtype", "position").map { play.getIntExtra(it, -1) })
    }

    @Test
    fun j23_vipLessonTap_loginVipCenterShareUnlockOrVip() {
        // A guest, so the first lesson tap opens login.
        start()
        var c = course(0)
        clearStarted()
        c.lessons().row(0).performClick()
        assertEquals(LoginActivity1::class.java.name, started())

        AppHost.loginBySms("13900000123")
        c = course(0)
        clearStarted()
        // Lesson 1 cannot be unlocked by sharing, so a signed-in non-VIP user goes straight to the
        // VIP center.
        c.lessons().row(1).performClick()
        assertEquals(VipChargeActivity::class.java.name, started())
        c.lessons().row(0).performClick() // lesson 0 may be unlocked by a share
        // noagree in the same dialog leads to the VIP center instead of a share.
        AppHost.click(dialog(KaiTongVipDialog::class.java), R.id.noagree)
        assertEquals(VipChargeActivity::class.java.name, started())
        c.lessons().row(0).performClick()
        AppHost.click(dialog(KaiTongVipDialog::class.java), R.id.agree)
        AppHost.click(dialog(ShareDialog::class.java), R.id.tocircle)
        toast("分享成功，已解锁")
        // Lesson 311 of course 301 is now recorded as unlocked for this user.
        assertEquals("1", audio("Music/audio_more_info", "311", "pid" to "301").getString("is_audition"))
        c.lessons().row(0).performClick()
        assertEquals(PlayMusicActivity::class.java.name, started())

        // After paying, lesson 2, which was never shared, also opens the player.
        becomeVip()
        c.lessons().row(2).performClick()
        assertEquals(PlayMusicActivity::class.java.name, started())
    }

    @Test
    fun j24_lessonShareButton_unlocksLesson() {
        start("13900000024")
        val c = course(0)
        // The row's own share button skips the VIP dialog and goes straight to the share dialog.
        c.lessons().row(0).findViewById<View>(R.id.share).performClick()
        AppHost.click(dialog(ShareDialog::class.java), R.id.toweixin)
        toast("分享成功，已解锁")
        // The unlocked row swaps its share button for the play marker.
        waitFor("unlocked row") { c.lessons().row(0).findViewById<View>(R.id.startplay).visibility == View.VISIBLE }
        assertEquals(View.GONE, c.lessons().row(0).findViewById<View>(R.id.share).visibility)
        assertEquals("1", audio("Music/audio_more_info", "311", "pid" to "301").getString("is_audition"))
        // One share was counted on the user's record.
        assertEquals("1", AppHost.me().getString("use_share_count"))
    }

    @Test
    fun j25_lessonVipButton_opensLoginOrVipCenter() {
        // The lesson's VIP button checks sign-in first, then opens the VIP center.
        start()
        var c = course(0)
        clearStarted()
        c.lessons().row(1).findViewById<View>(R.id.vipbtn).performClick()
        assertEquals(LoginActivity1::class.java.name, started())
        AppHost.loginBySms("13900000025")
        c = course(0)
        clearStarted()
        c.lessons().row(1).findViewById<View>(R.id.vipbtn).performClick()
        assertEquals(VipChargeActivity::class.java.name, started())
    }

    @Test
    fun j26_courseCta_playsFromFirstLessonOrLeadsToVip() {
        // A guest tapping the course's call to action is sent to login.
        start()
        var c = course(0)
        clearStarted()
        c.tap(R.id.ktvip)
        assertEquals(LoginActivity1::class.java.name, started())

        AppHost.loginBySms("13900000026")
        c = course(1)
        // For a free course the button text changes once the user's state has loaded.
        waitFor("cta") { c.text(R.id.ktvip) == "开始学习" }
        clearStarted()
        c.tap(R.id.ktvip)
        val play = startedIntent()
        assertEquals(PlayMusicActivity::class.java.name, play.component!!.className)
        @Suppress("UNCHECKED_CAST")
        assertEquals("腹式呼吸", (play.getSerializableExtra("bean") as ArrayList<SingleClass>)[play.getIntExtra("position", -1)].name)

        c = course(0)
        // Lets the VIP course's answers arrive before its button text is checked.
        answered()
        assertEquals("成为VIP听正式版", c.text(R.id.ktvip))
        clearStarted()
        c.tap(R.id.ktvip)
        assertEquals(VipChargeActivity::class.java.name, started())
    }

    /** My tab → 开通会员 → VIP center → VIP audio [i]. */
    private fun single(i: Int): MeditaionSingleActivity {
        // Reaches a single meditation through the My tab's VIP center; its list row i decides
        // which audio opens.
        main.tap(R.id.kaitong)
        val vip = go(VipChargeActivity::class.java)
        vip.findViewById<RecyclerView>(R.id.vipmusiclist).row(i).performClick()
        return go(MeditaionSingleActivity::class.java)
    }

    @Test
    fun j27_singleMeditation_shareUnlocksThenPlays() {
        start("13900000027")
        // 身体扫描, a VIP audio that a share can unlock.
        val s = single(0)
        assertEquals("身体扫描", s.text(R.id.name))
        assertEquals("从头到脚觉察身体，释放一天的紧张。", s.text(R.id.introduce))
        assertEquals(View.VISIBLE, s.shown(R.id.vipimg))
        assertEquals(listOf("身体扫描"), s.findViewById<RecyclerView>(R.id.singlelist).items())
        assertEquals("开通VIP", s.text(R.id.ktvip))
        s.tap(R.id.ktvip)
        AppHost.click(dialog(KaiTongVipDialog::class.java), R.id.agree)
        AppHost.click(dialog(ShareDialog::class.java), R.id.toweixin)
        // After the share the button text changes, and a second tap plays instead of asking.
        waitFor("unlocked") { s.text(R.id.ktvip) == "立即播放" }
        assertEquals("1", audio("User/vip_audio", "202").getString("is_audition"))
        clearStarted()
        s.tap(R.id.ktvip)
        val play = startedIntent()
        assertEquals(PlayMusicActivity::class.java.name, play.component!!.className)
        // type 1 marks a single meditation in the player intent.
        assertEquals(1, play.getIntExtra("type", 0))
    }

    @Test
    fun j27_singleMeditation_notUnlockableStaysLocked() {
        start("13900000127")
        // The list row, not the button, starts the share path here.
        val s = single(1) // 深夜独白: the server does not unlock it by a share
        s.findViewById<RecyclerView>(R.id.singlelist).row(0).performClick()
        AppHost.click(dialog(KaiTongVipDialog::class.java), R.id.agree)
        AppHost.click(dialog(ShareDialog::class.java), R.id.tocircle)
        answered()
        // The button stays on 开通VIP because the server did not unlock it.
        assertEquals("开通VIP", s.text(R.id.ktvip))
        clearStarted()
        s.tap(R.id.ktvip)
        // noagree leads to the VIP center.
        AppHost.click(dialog(KaiTongVipDialog::class.java), R.id.noagree)
        assertEquals(VipChargeActivity::class.java.name, started())
    }

    @Test
    fun j28_courseMiniPlayer_showsProgressAndReopensPlayer() {
        // A guest on the free course, so lessons play without sign-in.
        start()
        val c = course(1)
        val ring = c.findViewById<View>(R.id.topbar).findViewById<PlayProgressView>(R.id.proview)
        // With nothing playing yet, the ring only shows a toast.
        ring.performClick()
        assertEquals("暂无音乐播放", ShadowToast.getTextOfLatestToast())

        c.lessons().row(0).performClick()
        player()
        // ring.all matches the 60000 ms duration set in hostMedia, and pro grows as playback runs.
        waitFor("ring") { playing() && ring.all == 60000 && ring.pro > 0 }
        // Pausing and resuming the course screen makes it refresh its rows from the service.
        ctl(c).pause().resume() // back on the course screen
        waitFor("marked") { c.lessons().row(0).findViewById<View>(R.id.isplay).visibility == View.VISIBLE }
        assertEquals(View.GONE, c.lessons().row(0).findViewById<View>(R.id.startplay).visibility)
        ring.performClick()
        val again = player()
        // Reopening from the ring uses type 3 and keeps the current lesson.
        assertEquals(3, again.intent.getIntExtra("type", 0))
        assertEquals("腹式呼吸", again.text(R.id.mtitle))
    }
}
