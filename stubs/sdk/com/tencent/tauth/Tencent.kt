// Stand-in for the Tencent QQ SDK (com.tencent.tauth.Tencent), not served by any registry. No outside call is made.
// login completes (on the main thread) with the openid and token a test or run has set in loginOpenId / loginToken,
// else onCancel. com.tencent.connect.UserInfo answers loginNickname / loginGender / loginAvatar.
// onActivityResultData hands the QQ app's answer to a login (request 11101, the JSON in extra "key_response") to the
// listener, as the SDK does when the answer comes back through the activity's onActivityResult.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.tencent.connect.auth.QQToken
import org.json.JSONObject

class Tencent private constructor(private val appId: String) {
    private var accessToken: String? = null

    @set:JvmName("putOpenId")
    var openId: String = ""

    val qqToken: QQToken
        get() = QQToken(appId, accessToken, openId)

    fun getQQToken(): QQToken = qqToken

    fun setOpenId(openId: String?) {
        this.openId = openId ?: ""
    }

    fun setAccessToken(token: String?, expires: String?) {
        accessToken = token
    }

    fun login(activity: Activity?, scope: String, listener: IUiListener?) {
        val openid = loginOpenId
        val token = loginToken
        Handler(Looper.getMainLooper()).post {
            if (openid != null && token != null) {
                listener?.onComplete(
                    JSONObject()
                        .put("ret", 0)
                        .put("openid", openid)
                        .put("access_token", token)
                        .put("expires_in", "7776000")
                        .put("expires_time", (System.currentTimeMillis() + 7776000000L).toString())
                )
            } else {
                listener?.onCancel()
            }
        }
    }

    companion object {
        @JvmField
        var loginOpenId: String? = null

        @JvmField
        var loginToken: String? = null

        @JvmField
        var loginNickname = "QQ用户"

        @JvmField
        var loginGender = "男"

        @JvmField
        var loginAvatar = ""

        fun setIsPermissionGranted(granted: Boolean) {}

        fun createInstance(appId: String, context: Context?, authorities: String): Tencent = Tencent(appId)

        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean {
            val response = data?.getStringExtra("key_response")
            if (requestCode != 11101 || response == null) return false
            if (resultCode == Activity.RESULT_OK) listener?.onComplete(JSONObject(response)) else listener?.onCancel()
            return true
        }
    }
}
