package com.dorromex.zhsm

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.login.LoginActivity1
import com.dorromex.zhsm.play.PlayMusicService
import com.dorromex.zhsm.utils.OSSOperUtils
import com.dorromex.zhsm.utils.Url
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendServer
import java.net.ServerSocket
import java.util.Timer
import java.util.TimerTask

/** The host's part for the tests and StartApp: the backend stand-in, the app's settings pointed at it, the looper. */
object AppHost {
    /**
     * The server starts on first use and is shared by every test in the JVM.
     */
    val server: BackendServer by lazy { BackendServer().start() }

    fun pointAtServer() {
        Url.baseUrl = server.baseUrl
        OSSOperUtils.endpoint = server.baseUrl.removeSuffix("/")
        OSSOperUtils.AliYunOSSURLFile = server.baseUrl + OSSOperUtils.bucketName + "/"
    }

    /** Runs [block] with the network gone (the app's requests go to a closed port), then points back at the server. */
    fun withoutNetwork(block: () -> Unit) {
        // ServerSocket(0) takes a free port and closes it again, so connections to it are refused.
        // Only baseUrl changes; the OSS settings keep pointing at the server.
        Url.baseUrl = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
        try {
            block()
        } finally {
            // This runs in finally, so the base URL is restored even when block throws.
            pointAtServer()
        }
    }

    /** The token the app keeps for its signed-in user ("" when signed out). */
    fun token() = Config.sharedpreference!!.getString("token", "")!!

    /** The stand-in's answer to a form POST to api/[route] with [token] and [p], as the app sends them. */
    fun api(route: String, vararg p: Pair<String, Any>, token: String = token()): JSONObject {
        val form = FormBody.Builder().add("token", token)
        p.forEach { form.add(it.first, it.second.toString()) }
        val request = Request.Builder().url(server.baseUrl + "api/" + route).post(form.build()).build()
        // The request goes through OkHttp on the calling thread, outside the app.
        return OkHttpClient().newCall(request).execute().use { JSON.parseObject(it.body!!.string()) }
    }

    /** The signed-in user as the stand-in has them. */
    fun me(): JSONObject = api("User/my").getJSONObject("data")

    /** Runs the main looper until [done] holds, so that answers arriving on OkHttp threads are delivered. */
    fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The looper is idled before each check, so answers already posted are delivered. done
            // is checked at least once, even after the deadline.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** Lets pending requests finish and their answers reach the screens. */
    fun settle(ms: Long = 600) {
        // done never holds, so this always runs the full ms.
        idleUntil(ms) { false }
    }

    private var services = HashMap<String, Service>()
    private var servicesOf: Application? = null

    /** The app's service of [type], created once per test as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(type: Class<T>): T {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric gives each test a new Application, so services made for an earlier one are
        // dropped.
        if (servicesOf !== app) {
            services = HashMap()
            servicesOf = app
        }
        return services.getOrPut(type.name) { Robolectric.buildService(type).create().get() } as T
    }

    /** Binding PlayMusicService hands out the binder of the running service, and unbinding does not call
     *  onServiceDisconnected, as the system does. */
    fun hostServices() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        val intent = Intent(app, PlayMusicService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlayMusicService::class.java), service(PlayMusicService::class.java).onBind(intent)
        )
    }

    /** Delivers the startService calls made so far to the app's services. */
    @Suppress("UNCHECKED_CAST")
    fun deliverStartedServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            // nextStartedService removes the intent it returns. component!! means only explicit
            // intents can be delivered.
            val intent = shadowOf(app).nextStartedService ?: return
            service(Class.forName(intent.component!!.className) as Class<Service>).onStartCommand(intent, 0, 0)
        }
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun click(root: Dialog, id: Int) = root.findViewById<View>(id).performClick()

    /** MainActivity as StartActivity opens it; a first start agrees to the privacy consent as a user would. */
    fun openMain(agree: Boolean = true): ActivityController<MainActivity> {
        pointAtServer()
        hostServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The consent runs only on a first start. After that, agree_private is true.
        if (agree && !Config.sharedpreference!!.getBoolean("agree_private", false)) {
            click(latestDialog()!!, R.id.agree)
            // latestDialog is read again here, so this click goes to the dialog the first click
            // opened.
            click(latestDialog()!!, R.id.noagree1)
        }
        settle()
        return main
    }

    /** Starts the activity that [from] asked for last, as the system would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): ActivityController<T> {
        val intent: Intent = shadowOf(from).nextStartedActivity
        // Fails with the class that was actually started, rather than building the wrong screen.
        check(intent.component?.className == type.name) { "started ${intent.component?.className}, not ${type.name}" }
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Signs in through the SMS login screen (LoginActivity1) with the code the stand-in sent. */
    fun loginBySms(phone: String = "13800000001") {
        // If already signed in this returns at once and ignores phone, so a test that needs a
        // given phone must start signed out.
        if (token().isNotEmpty()) return
        val login = Robolectric.buildActivity(LoginActivity1::class.java).setup().get()
        login.findViewById<EditText>(R.id.editphone).setText(phone)
        login.findViewById<View>(R.id.getcode).performClick()
        check(idleUntil { server.lastSmsCode(phone) != null })
        login.findViewById<EditText>(R.id.editcode).setText(server.lastSmsCode(phone))
        login.findViewById<View>(R.id.checkbox).performClick()
        login.findViewById<View>(R.id.login).performClick()
        check(idleUntil { token().isNotEmpty() })
        // This stops the code countdown, so its timer does not keep running after sign-in.
        login.timer?.cancel()
    }
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Whether the timer was cancelled (a cancelled Timer takes no more tasks). */
fun Timer.cancelled() = try {
    // Scheduling on a cancelled Timer throws IllegalStateException. On a live one, this queues a
    // task that does nothing.
    schedule(object : TimerTask() { override fun run() {} }, 0)
    false
} catch (e: IllegalStateException) {
    true
}
