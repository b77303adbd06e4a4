/*
 * Drives the settings screen in Robolectric on a 360×640 dp xhdpi device. Each test signs in a new
 * phone number through openSettings, taps the My tab's R.id.set view and then works on the
 * SettingActivity it opens. The tests check that its rows open their screens, and that a zhuxiao
 * post or a confirmed logout finishes it. They also check the customer-service and cache dialogs,
 * and that the agreement pages load over HTTP with the expected heading. Dialog checks read the
 * newest dialog, so each one must come right after the click that opened it.
 */
package com.dorromex.zhsm

import android.view.View
import android.widget.TextView
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.my.AboutActivity
import com.dorromex.zhsm.my.NotifySetActivity
import com.dorromex.zhsm.my.PerfectInformationActivity
import com.dorromex.zhsm.my.SafeActivity
import com.dorromex.zhsm.my.SettingActivity
import com.dorromex.zhsm.web.WebActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RConfig
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Settings screen (J66-J70), opened from the My tab's gear as a signed-in user. */
@RunWith(RobolectricTestRunner::class)
@RConfig(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsJobsTest {

    /**
     * The before hook runs after sign-in and before the settings screen opens, so state it
     * prepares, such as the cache file in j69, is already there when SettingActivity first shows
     * its values.
     */
    private fun openSettings(phone: String, before: () -> Unit = {}): SettingActivity {
        val main = AppHost.openMain()
        AppHost.loginBySms(phone)
        before()
        // The loop body is empty: each call to nextStartedActivity removes one queued activity.
        // Emptying the queue lets the follow call below find the settings screen and not one
        // started during sign-in.
        while (shadowOf(main.get()).nextStartedActivity != null) Unit
        main.get().findViewById<View>(R.id.set).performClick()
        return AppHost.follow(main.get(), SettingActivity::class.java).get()
    }

    /**
     * Reads the text of a view in the newest dialog; the test fails if no dialog is showing.
     */
    private fun dialogText(id: Int) = AppHost.latestDialog()!!.findViewById<TextView>(id).text.toString()

    @Test
    fun j66_settingsOpenTheirScreensAndClose() {
        val settings = openSettings("13800006601")
        // All rows are tapped on the same settings screen, and each row's expected activity class
        // is checked with follow before the next row is tapped.
        for ((id, type) in listOf(R.id.wsxx to PerfectInformationActivity::class.java, R.id.zhyaq to SafeActivity::class.java,
                R.id.tzsz to NotifySetActivity::class.java, R.id.about to AboutActivity::class.java)) {
            settings.findViewById<View>(id).performClick()
            AppHost.follow(settings, type)
        }
        settings.findViewById<View>(R.id.back).performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun j66_accountDeletionClosesSettings() {
        val settings = openSettings("13800006602")
        // The screen must finish on a post to the zhuxiao channel alone, with no click; settle is
        // called before the check so the post can reach its observer.
        LiveEventBus.get<Boolean>("zhuxiao").post(true)
        AppHost.settle(100)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun j67_customerServiceShowsTheServiceQq() {
        val settings = openSettings("13800006701")
        settings.findViewById<View>(R.id.qkefu).performClick()
        // The expected text is built from the signed-in user's qq value, and the non-empty check
        // keeps the test from passing with a blank number.
        val qq = MyApp.instance.user_2.qq
        assertTrue(qq.isNotEmpty())
        assertEquals("QQ客服：$qq\n请添加后咨询", dialogText(R.id.content))
    }

    @Test
    fun j68_agreementsOpenInWebActivity() {
        val settings = openSettings("13800006801")
        for ((id, title, heading) in listOf(Triple(R.id.ysxy, "隐私协议", "隐私政策"), Triple(R.id.fwtk, "服务条款", "使用条款"))) {
            settings.findViewById<View>(id).performClick()
            val web = AppHost.follow(settings, WebActivity::class.java).get()
            assertEquals(title, web.findViewById<TextView>(R.id.webtitle).text.toString())
            // The URL is read from the shadow WebView and fetched again with a plain OkHttp call,
            // so the test checks the content served at that URL, not what the WebView rendered.
            val url = shadowOf(web.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl
            val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
            assertEquals(200, page.code)
            assertTrue(page.body!!.string().contains("<h1>$heading</h1>"))
        }
    }

    @Test
    fun j69_clearCacheEmptiesTheCacheAndSaysSo() {
        val app = MyApp.instance
        val settings = openSettings("13800006901") {
            // A 4096-byte file under cacheDir/glide makes the size label read exactly 4.0KB (4096
            // / 1024) when the screen opens.
            File(app.cacheDir, "glide").apply { mkdirs() }.resolve("img").writeBytes(ByteArray(4096))
        }
        val filenum = settings.findViewById<TextView>(R.id.filenum)
        assertEquals("4.0KB", filenum.text.toString())
        settings.findViewById<View>(R.id.qlhc).performClick()
        assertEquals("确定要清楚缓存", dialogText(R.id.content))
        // Confirming must reset the label to 0.0KB, delete the file and show the success toast;
        // all three are checked.
        AppHost.click(AppHost.latestDialog()!!, R.id.submit)
        assertEquals("0.0KB", filenum.text.toString())
        assertFalse(File(app.cacheDir, "glide/img").exists())
        assertEquals("清楚缓存成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun j70_logoutForgetsTheUserAndCloses() {
        val settings = openSettings("13800007001")
        var posted = false
        // The observer is registered before the click so the quitlogin post sent during logout is
        // caught in posted.
        LiveEventBus.get<Boolean>("quitlogin").observeForever { posted = it }
        settings.findViewById<View>(R.id.logout).performClick()
        assertEquals("确定要退出登录吗？", dialogText(R.id.content))
        AppHost.click(AppHost.latestDialog()!!, R.id.submit)
        AppHost.settle(100)
        // Both keys must be removed from the preferences, not just set to empty values.
        assertFalse(Config.sharedpreference!!.contains("token"))
        assertFalse(Config.sharedpreference!!.contains("user"))
        assertTrue(posted)
        assertTrue(settings.isFinishing)
    }
}
