// Stand-in for the Aliyun one-key phone sign-in SDK (com.mobile.auth.gatewayauth.PhoneNumberAuthHelper), not served by any registry.
// No outside call is made. getLoginToken reads the device's line-1 number (TelephonyManager of the application context,
// set by a run through Robolectric's ShadowTelephonyManager.setLine1Number):
// - none: onTokenFailed with code "600008";
// - else: shows the auth page (a Dialog: the masked number, a login button, then the layouts registered with
//   addAuthRegisterXmlConfig); its login button answers onTokenSuccess with code "600000" and token = the line-1 number.
// quitLoginPage closes the page.
package com.mobile.auth.gatewayauth

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class PhoneNumberAuthHelper private constructor(private var listener: TokenResultListener?) {
    val reporter = PnsReporter()
    private val xmlConfigs = ArrayList<AuthRegisterXmlConfig>()
    private var page: Dialog? = null

    fun setAuthSDKInfo(secret: String?) {}

    fun checkEnvAvailable(type: Int) {}

    fun setAuthListener(listener: TokenResultListener?) {
        this.listener = listener
    }

    fun addAuthRegisterXmlConfig(config: AuthRegisterXmlConfig) {
        xmlConfigs.add(config)
    }

    fun hideLoginLoading() {}

    fun quitLoginPage() {
        page?.dismiss()
        page = null
    }

    fun getLoginToken(context: Context?, timeout: Int) {
        val activity = context!!
        Handler(Looper.getMainLooper()).post {
            val telephony = activity.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val number = telephony.line1Number
            if (number.isNullOrEmpty()) {
                listener?.onTokenFailed(result("600008", "移动网络未开启", ""))
            } else {
                showPage(activity, number)
            }
        }
    }

    private fun showPage(context: Context, number: String) {
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(48, 48, 48, 48)
        val masked = TextView(context)
        masked.text = if (number.length > 7) number.substring(0, 3) + "****" + number.substring(number.length - 4) else number
        root.addView(masked)
        val login = Button(context)
        login.text = "本机号码一键登录"
        login.setOnClickListener { listener?.onTokenSuccess(result("600000", "获取token成功", number)) }
        root.addView(login)
        for (config in xmlConfigs) {
            val view = LayoutInflater.from(context).inflate(config.layoutId, root, false)
            root.addView(view)
            config.delegate.onViewCreated(view)
        }
        page?.dismiss()
        page = Dialog(context).apply {
            setContentView(root)
            show()
        }
    }

    private fun result(code: String, msg: String, token: String): String =
        JSONObject().put("code", code).put("msg", msg).put("token", token).toString()

    companion object {
        fun getInstance(context: Context?, listener: TokenResultListener?): PhoneNumberAuthHelper = PhoneNumberAuthHelper(listener)
    }
}
