package com.dorromex.zhsm

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.dorromex.social.Social
import com.dorromex.zhsm.nature.MeditaionSingleActivity
import com.dorromex.zhsm.nature.NatureActivity
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.vip.VipChargeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J82-J83: the VIP centre, paying and renewing through Alipay and WeChat. */
@RunWith(RobolectricTestRunner::class)
class VipJobsTest {

    @After
    fun resetPay() {
        // A test that sets a flag and then fails before its pay call would leave it set, so both
        // flags are cleared after every test.
        PayTask.paid = false
        Social.paid = false
    }

    private lateinit var main: MainActivity

    /** Signs in with [phone] and opens the VIP centre from the My tab's "开通会员". */
    private fun vipCentre(phone: String): VipChargeActivity {
        main = AppHost.openMain().get()
        AppHost.loginBySms(phone)
        main.findViewById<View>(R.id.my).performClick()
        AppHost.settle()
        return reopen()
    }

    private fun reopen(): VipChargeActivity {
        // Empties the application's queue of started intents, so that earlier starts, such as
        // those from sign-in, do not sit ahead of the one this click makes.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        main.findViewById<View>(R.id.kaitong).performClick()
        val vip = AppHost.follow(main, VipChargeActivity::class.java).get()
        assertTrue(AppHost.idleUntil { vip.text(R.id.s_m_money).isNotEmpty() })  // the prices have come
        return vip
    }

    /** Taps "立即开通"/"立即续费", picks WeChat if asked and confirms; returns the order the backend made. */
    private fun pay(vip: VipChargeActivity, weChat: Boolean = false): String {
        // Remembers the newest order id so the loop below can tell when this tap has made a new
        // one.
        val before = AppHost.server.lastOrderId()
        // Clears the toasts, so that later toast checks see only what this payment shows.
        ShadowToast.reset()
        vip.findViewById<Button>(R.id.kaitong).performClick()
        val dialog = AppHost.latestDialog()!!
        if (weChat) AppHost.click(dialog, R.id.rlwxpay)
        AppHost.click(dialog, R.id.submit)
        // the answer waits on the main looper until it is run, so the order can be confirmed before the app pays
        val end = System.currentTimeMillis() + 5000
        // The loop polls with real sleeps for up to 5000 ms and never runs the looper, so the
        // queued pay answer stays unrun while the caller confirms the order.
        while (AppHost.server.lastOrderId() == before && System.currentTimeMillis() < end) Thread.sleep(20)
        // This fails through !! if no order exists, or through the assertion if no new order came
        // within the 5 s.
        return AppHost.server.lastOrderId()!!.also { assertTrue(it != before) }
    }

    @Test
    fun j82_vipCentreShowsPlansAndVipAudio() {
        val vip = vipCentre("13800008201")
        assertEquals("用户8201", vip.text(R.id.nickname))
        assertEquals("立即开通", vip.text(R.id.kaitong))
        assertEquals(View.VISIBLE, vip.findViewById<View>(R.id.chargebox).visibility)
        assertEquals(listOf("1个月", "18元/月", "3个月", "45元", "12个月", "128元"),
            listOf(R.id.s_m_name, R.id.s_m_money, R.id.j_m_name, R.id.j_m_money, R.id.y_m_name, R.id.y_m_money).map { vip.text(it) })

        val grid = vip.findViewById<RecyclerView>(R.id.vipmusiclist)
        assertTrue(AppHost.idleUntil { grid.childCount == 2 })
        grid.getChildAt(0).performClick()
        val play = shadowOf(vip).nextStartedActivity
        assertEquals(MeditaionSingleActivity::class.java.name, play.component!!.className)
        assertEquals("身体扫描", (play.getSerializableExtra("bean") as SingleClass).name)
        vip.findViewById<View>(R.id.vipmore).performClick()
        val more = shadowOf(vip).nextStartedActivity
        assertEquals(NatureActivity::class.java.name, more.component!!.className)
        // The default of 0 means a missing extra fails this check rather than passing by chance.
        assertEquals(2, more.getIntExtra("tabindex", 0))
    }

    @Test
    fun j83_failedPaymentsLeaveTheUserNonVip() {
        val vip = vipCentre("13800008301")
        // Both paid flags are false here, so Alipay answers "6001" and WeChat calls onCancel. Each
        // must end in the 支付失败 toast, with is_vip left at "0".
        pay(vip)
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "支付失败" })
        pay(vip, weChat = true)
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "支付失败" })
        AppHost.settle()
        assertEquals("立即开通", vip.text(R.id.kaitong))
        assertEquals("0", AppHost.me().getString("is_vip"))
    }

    @Test
    fun j83_payByAlipayThenRenewByWeChat() {
        val vip = vipCentre("13800008302")
        vip.findViewById<View>(R.id.threemonth).performClick()
        // This is set just before the one payV2 call that consumes it. markPaid then confirms that
        // order on the backend.
        PayTask.paid = true
        AppHost.server.markPaid(pay(vip))
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "支付成功" })
        assertTrue(AppHost.idleUntil { vip.text(R.id.kaitong) == "立即续费" })
        assertEquals("季度会员", vip.text(R.id.viptype))
        assertTrue(AppHost.idleUntil { main.findViewById<TextView>(R.id.viphint).text.startsWith("会员有效期至") })
        val firstEnd = AppHost.me().getLongValue("vip_endtime")

        Social.paid = true
        AppHost.server.markPaid(pay(vip, weChat = true))
        AppHost.settle()
        // After the Alipay toast was checked, pay reset the toasts, so the WeChat renewal must
        // show none at all.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        val renewedEnd = AppHost.me().getLongValue("vip_endtime")
        // The end time is in seconds, and 80 days is 6,912,000 s, so renewing the three-month plan
        // chosen above must push it past that.
        assertTrue(renewedEnd - firstEnd > 80L * 24 * 3600)
        val again = reopen()
        // The end time is multiplied by 1000 to get milliseconds, then formatted as a date in the
        // JVM's default time zone.
        assertTrue(AppHost.idleUntil { again.text(R.id.viptime) == java.text.SimpleDateFormat("yyyy-MM-dd").format(renewedEnd * 1000) })
    }
}
