// Stand-in for the maker's social SDK (com.dorromex.social.Social: WeChat/QQ sign-in, share, WeChat pay),
// not served by any registry. No outside call is made; answers come from the knobs below, on the main thread.
// - auth: onSuccess with {"code": authCode} when a test or run has set authCode, else onError.
// - share: onSuccess unless a test or run has set shareError (then onError with that message); the image and the
//   link shared last are kept in shared and sharedLink.
// - pay: unpaid (onCancel) unless a test's own call has set paid = true; one pay() call uses it up.
package com.dorromex.social

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.dorromex.social.config.PlatformType
import com.dorromex.social.entity.platform.CommPlatConfigBean

object Social {
    @JvmField
    var authCode: String? = null

    @JvmField
    var shareError: String? = null

    @JvmField
    var paid = false

    @JvmField
    var shared: Bitmap? = null

    @JvmField
    var sharedLink: String? = null

    fun init(context: Context, vararg configs: CommPlatConfigBean) {}

    fun auth(
        context: Context,
        type: PlatformType,
        onSuccess: (PlatformType, Map<String, String>?) -> Unit,
        onError: (PlatformType, Int, String) -> Unit
    ) {
        val code = authCode
        Handler(Looper.getMainLooper()).post {
            if (code != null) onSuccess(type, mapOf("code" to code)) else onError(type, -1, "auth cancelled")
        }
    }

    fun share(
        activity: Activity,
        type: PlatformType,
        bitmap: Bitmap?,
        title: String?,
        webUrl: String?,
        p6: String?,
        p7: String?,
        p8: String?,
        p9: String?,
        p10: String?,
        p11: String?,
        p12: String?,
        description: String?,
        p14: String?,
        p15: String?,
        onSuccess: (PlatformType) -> Unit,
        onError: (PlatformType, Int, String) -> Unit,
        onCancel: (PlatformType) -> Unit
    ) {
        val error = shareError
        shared = bitmap
        sharedLink = webUrl
        Handler(Looper.getMainLooper()).post {
            if (error == null) onSuccess(type) else onError(type, -1, error)
        }
    }

    fun pay(
        activity: Activity,
        type: PlatformType,
        appid: String?,
        noncestr: String?,
        packageValue: String?,
        partnerid: String?,
        prepayid: String?,
        timestamp: String?,
        sign: String?,
        p10: Int,
        p11: String?,
        p12: String?,
        p13: String?,
        p14: String?,
        onSuccess: (PlatformType) -> Unit,
        onError: (PlatformType, Int, String) -> Unit,
        onCancel: (PlatformType) -> Unit
    ) {
        val isPaid = paid
        paid = false
        Handler(Looper.getMainLooper()).post {
            if (isPaid) onSuccess(type) else onCancel(type)
        }
    }
}
