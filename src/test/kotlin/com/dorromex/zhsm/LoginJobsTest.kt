/*
 * Drives the app's login paths under Robolectric. Each test opens MainActivity through
 * AppHost.openMain, switches to the My tab while logged out, taps an entry and then follows the
 * screen or dialog that appears. It then checks the token AppHost reads from preferences against
 * MyApp.instance.user_2 and the name on the My tab. Every controller goes into `opened` so that
 * close can tear them down. The static login inputs on Social and Tencent are set by single tests
 * and put back after each one. Waits go through AppHost.idleUntil because the answers come back on
 * OkHttp threads and only reach the screens when the main looper runs.
 */
package com.dorromex.zhsm

import android.app.Dialog
import android.content.Context
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.dorromex.social.Social
import com.dorromex.zhsm.login.LoginActivity
import com.dorromex.zhsm.login.LoginActivity1
import com.dorromex.zhsm.my.MyFragment
import com.dorromex.zhsm.web.WebActivity
import com.tencent.tauth.Tencent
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
import org.robolectric.shadows.ShadowToast

/** Logins (J12-J19): the login gate, one-key phone login, SMS code and login, agreements, QQ, WeChat, LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * Holds every controller in the order it was built, so teardown can destroy the newest first.
     */
    private val opened = ArrayList<ActivityController<*>>()
    private lateinit var main: MainActivity
    /**
     * Takes the fragment at index 2 of MainActivity.fragments to be the MyFragment; a different
     * order would fail here with a ClassCastException.
     */
    private val my get() = main.fragments[2] as MyFragment
    /**
     * Reads the shown name fresh on each call, so an idleUntil condition sees it change as the
     * answers arrive.
     */
    private fun name() = my.requireView().findViewById<TextView>(R.id.name).text.toString()
    @After
    fun close() {
        // The SMS screen's countdown timer is cancelled here; the test does not rely on destroying
        // the activity to stop it.
        opened.forEach { (it.get() as? LoginActivity1)?.timer?.cancel() }
        // runCatching lets teardown go on when a test has already finished or destroyed an
        // activity, such as a login screen that closed itself.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // These are static fields, so values a test sets would carry into the next test; the QQ
        // nickname goes back to the value the other tests expect.
        Social.authCode = null
        Tencent.loginOpenId = null
        Tencent.loginToken = null
        Tencent.loginNickname = "QQ用户"
    }

    /** MainActivity on the My tab, logged out, with a SIM card holding [number] when [sim] is set. */
    private fun openMy(sim: Boolean = false, number: String? = null) {
        // openMain also agrees to the privacy consent on a first start, so the My tab can be
        // reached without a dialog in the way.
        main = AppHost.openMain().also { opened.add(it) }.get()
        // The SIM is set on both the application and the activity's TelephonyManager, because the
        // app may query either one. With `number` null the SIM has an operator but no line number.
        if (sim) for (c in listOf<Context>(RuntimeEnvironment.getApplication(), main)) {
            shadowOf(c.getSystemService(TelephonyManager::class.java)).apply { setSimOperator("46000"); setLine1Number(number) }
        }
        main.findViewById<View>(R.id.my).performClick()
        // Empties the started-activity queue, so each later nextStartedActivity returns only what
        // the test's own taps started.
        shadowOf(main).clearNextStartedActivities()
    }

    private fun tapMy(id: Int) {
        my.requireView().findViewById<View>(id).performClick()
        // A short settle lets the tap's posted work run before the caller inspects dialogs or
        // started activities.
        AppHost.settle(100)
    }

    private fun <T : android.app.Activity> follow(type: Class<T>) = AppHost.follow(main, type).also { opened.add(it) }.get()

    /** The one-key auth page (the SDK's dialog) and its login button. */
    private fun authPage(): Dialog = AppHost.latestDialog()!!.also { assertTrue(it.isShowing) }

    /**
     * The one-key button is found by its visible text; single() throws if the auth page shows the
     * text on no view or on more than one.
     */
    private fun oneKeyButton(page: Dialog) =
        ArrayList<View>().also { page.window!!.decorView.findViewsWithText(it, "本机号码一键登录", View.FIND_VIEWS_WITH_TEXT) }.single()

    private fun LoginActivity1.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun j12_sleepTabLoggedOutWithoutSimOpensSmsLogin() {
        openMy()
        main.findViewById<View>(R.id.sleep).performClick()
        AppHost.settle(100)
        // Without a SIM, a logged-out tap goes straight to the SMS login screen and no one-key
        // auth page opens.
        assertEquals(LoginActivity1::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun j12_myTabEntriesAskToLogInFirst() {
        openMy()
        // nextStartedActivity removes one intent from the queue, so each pass of the loop checks
        // only the screen that its own tap started.
        for (id in listOf(R.id.login, R.id.set, R.id.kaitong, R.id.info)) {
            tapMy(id)
            assertEquals(LoginActivity1::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun j13_oneKeyLoginSignsInAndShowsUser() {
        // The expected name "用户0013" ends with the last four digits of this number, and the
        // assertion below waits for exactly that.
        openMy(sim = true, number = "13800000013")
        tapMy(R.id.login)
        val page = authPage()
        oneKeyButton(page).performClick()
        assertTrue(AppHost.idleUntil { name() == "用户0013" })
        // A successful one-key login must also close the auth dialog.
        assertFalse(page.isShowing)
        assertEquals(AppHost.token(), MyApp.instance.user_2.token)
        assertTrue(MyApp.instance.isLogin())
    }

    @Test
    fun j13_oneKeyFailuresFallBackOrSay() {
        // A SIM with no readable number cannot offer one-key login, so the tap falls back to
        // LoginActivity1.
        openMy(sim = true, number = null)
        tapMy(R.id.login)
        assertEquals(LoginActivity1::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // A second MainActivity is opened in the same test and replaces `main`. With this number
        // the one-key attempt fails, and the test expects the failure toast while the user stays
        // logged out.
        openMy(sim = true, number = "10010")
        tapMy(R.id.login)
        oneKeyButton(authPage()).performClick()
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "一键登录失败，请使用其他方式登录" })
        assertFalse(MyApp.instance.isLogin())
    }

    @Test
    fun j14_smsCodeIsSentAndButtonCountsDown() {
        openMy()
        tapMy(R.id.login)
        val login = follow(LoginActivity1::class.java)
        val getcode = login.findViewById<TextView>(R.id.getcode)
        login.type(R.id.editphone, "13800000014")
        getcode.performClick()
        // While it counts down, the button is disabled and shows one or two digits followed by
        // "s", for example "59s".
        assertTrue(AppHost.idleUntil { !getcode.isEnabled && getcode.text.matches(Regex("\\d{1,2}s")) })
        assertTrue(AppHost.server.lastSmsCode("13800000014") != null)
    }

    @Test
    fun j15_smsLoginSignsInAndShowsUser() {
        openMy()
        tapMy(R.id.login)
        val login = follow(LoginActivity1::class.java)
        login.type(R.id.editphone, "13800000015")
        login.findViewById<View>(R.id.getcode).performClick()
        // The code is read from what the backend recorded for this phone, as a user would read it
        // from the SMS.
        assertTrue(AppHost.idleUntil { AppHost.server.lastSmsCode("13800000015") != null })
        login.type(R.id.editcode, AppHost.server.lastSmsCode("13800000015")!!)
        // The agreement checkbox must be ticked before login is accepted; the next test shows the
        // toast given otherwise.
        login.findViewById<View>(R.id.checkbox).performClick()
        login.findViewById<View>(R.id.login).performClick()
        // The SMS screen finishes itself after a successful login, and only then is the My tab
        // expected to show the new user.
        assertTrue(AppHost.idleUntil { login.isFinishing })
        assertTrue(AppHost.idleUntil { name() == "用户0015" })
        assertEquals(AppHost.token(), MyApp.instance.user_2.token)
    }

    @Test
    fun j14_j15_smsScreenRejectsBadInput() {
        openMy()
        tapMy(R.id.login)
        val login = follow(LoginActivity1::class.java)
        login.type(R.id.editphone, "12345")
        // "12345" fails the phone-format check, so no code is requested and the button stays
        // enabled with no countdown.
        login.findViewById<View>(R.id.getcode).performClick()
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "手机号格式不正确" })
        assertTrue(login.findViewById<View>(R.id.getcode).isEnabled)
        login.type(R.id.editphone, "13800000016")
        login.type(R.id.editcode, "000000")
        login.findViewById<View>(R.id.login).performClick()
        // The agreement check runs before any request, so this toast is already there without
        // waiting on the looper.
        assertEquals("请阅读并同意《使用条款》和《隐私政策》", ShadowToast.getTextOfLatestToast())
        login.findViewById<View>(R.id.checkbox).performClick()
        login.findViewById<View>(R.id.login).performClick()
        // The wrong code is rejected by the backend, so the screen stays open and no token is
        // stored.
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" })
        assertFalse(login.isFinishing)
        assertEquals("", AppHost.token())
    }

    @Test
    fun j16_agreementsOpenTheirPages() {
        openMy()
        tapMy(R.id.login)
        val login = follow(LoginActivity1::class.java)
        // Each triple holds the link's view id, the page title expected in WebActivity, and the id
        // expected in the agreement URL.
        for ((id, title, page) in listOf(Triple(R.id.usetiaokuan, "使用条款", 1), Triple(R.id.private_, "隐私政策", 2))) {
            login.findViewById<View>(id).performClick()
            val web = AppHost.follow(login, WebActivity::class.java).also { opened.add(it) }.get()
            assertEquals(title, web.findViewById<TextView>(R.id.webtitle).text.toString())
            assertEquals(AppHost.server.baseUrl + "index/index/agreement?id=$page",
                shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        }
    }

    @Test
    fun j17_qqLoginFromAuthPageShowsQqUser() {
        // These are set before the tap so the QQ login returns this user, and "夜猫QQ" is the name
        // the tab must then show.
        Tencent.loginOpenId = "qq-openid-17"
        Tencent.loginToken = "qq-token-17"
        Tencent.loginNickname = "夜猫QQ"
        openMy(sim = true, number = "13800000017")
        tapMy(R.id.login)
        authPage().findViewById<View>(R.id.auth_qq).performClick()
        assertTrue(AppHost.idleUntil { name() == "夜猫QQ" })
        assertEquals(AppHost.token(), MyApp.instance.user_2.token)
    }

    @Test
    fun j18_wechatLoginFromAuthPageShowsUserAndClosesPage() {
        // Given an auth code, the WeChat login goes ahead, and the backend names the user with the
        // prefix checked below.
        Social.authCode = "wx-code-18"
        openMy(sim = true, number = "13800000018")
        tapMy(R.id.login)
        val page = authPage()
        page.findViewById<View>(R.id.auth_wechat).performClick()
        assertTrue(AppHost.idleUntil { name().startsWith("微信用户") })
        assertFalse(page.isShowing)
        assertEquals(AppHost.token(), MyApp.instance.user_2.token)
    }

    @Test
    fun j17_j18_cancelledSocialLoginsStoreNothing() {
        // close has reset both the QQ open id and the WeChat auth code, so both attempts end
        // without a login.
        openMy(sim = true, number = "13800000019")
        tapMy(R.id.login)
        val page = authPage()
        page.findViewById<View>(R.id.auth_qq).performClick()
        page.findViewById<View>(R.id.auth_wechat).performClick()
        AppHost.settle()
        assertEquals("", AppHost.token())
        assertEquals(View.VISIBLE, my.requireView().findViewById<View>(R.id.login).visibility)
    }

    /** LoginActivity (started by nothing in the app) as it would run alone, with the main screen gone. */
    private fun loginActivity(): LoginActivity {
        // MainActivity is opened first so the consent and SIM are in place. It is then destroyed
        // and dropped from `opened`; it is the last controller there because openMy has just added
        // it.
        openMy(sim = true, number = "13800000020")
        opened.remove(opened.last().also { it.pause().stop().destroy() })
        // The short settle lets LoginActivity bring up the auth page that the tests fetch with
        // authPage.
        return Robolectric.buildActivity(LoginActivity::class.java).setup().also { opened.add(it) }.get()
            .also { AppHost.settle(100) }
    }

    @Test
    fun j19_loginActivityOneKeyLoginFinishes() {
        val login = loginActivity()
        oneKeyButton(authPage()).performClick()
        assertTrue(AppHost.idleUntil { login.isFinishing })
        assertEquals("用户0020", MyApp.instance.user_2.nickname)
        assertEquals(AppHost.token(), MyApp.instance.user_2.token)
    }

    @Test
    fun j19_loginActivityWithoutNetworkSaysSoAndFinishes() {
        val login = loginActivity()
        // The finish is awaited inside the block, while the requests still go to the closed port,
        // before the server address is restored.
        AppHost.withoutNetwork {
            oneKeyButton(authPage()).performClick()
            assertTrue(AppHost.idleUntil { login.isFinishing })
        }
        // Only the presence of a toast is checked here, not its text.
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        assertEquals("", AppHost.token())
    }

    @Test
    fun j19_loginActivityQqAndWechatLoginsFinish() {
        Tencent.loginOpenId = "qq-openid-19"
        Tencent.loginToken = "qq-token-19"
        Tencent.loginNickname = "小Q"
        val qq = loginActivity()
        authPage().findViewById<View>(R.id.auth_qq).performClick()
        assertTrue(AppHost.idleUntil { qq.isFinishing })
        assertEquals("小Q", MyApp.instance.user_2.nickname)
        // The QQ screen is destroyed before the WeChat one opens, so latestDialog returns the new
        // screen's auth page.
        opened.remove(opened.last().also { it.pause().stop().destroy() })
        Social.authCode = "wx-code-19"
        val wx = Robolectric.buildActivity(LoginActivity::class.java).setup().also { opened.add(it) }.get()
        AppHost.settle(100)
        authPage().findViewById<View>(R.id.auth_wechat).performClick()
        assertTrue(AppHost.idleUntil { wx.isFinishing })
        assertTrue(MyApp.instance.user_2.nickname.startsWith("微信用户"))
    }
}
