// Stand-in for the Tencent QQ SDK (com.tencent.connect.UserInfo), not served by any registry. No outside call is made:
// getUserInfo answers (on the main thread) the nickname, gender and avatar set in Tencent.loginNickname / loginGender / loginAvatar.
package com.tencent.connect

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tencent.connect.auth.QQToken
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import org.json.JSONObject

class UserInfo(context: Context?, token: QQToken?) {

    fun getUserInfo(listener: IUiListener?) {
        val info = JSONObject()
            .put("ret", 0)
            .put("nickname", Tencent.loginNickname)
            .put("gender", Tencent.loginGender)
            .put("gender_type", if (Tencent.loginGender == "男") "1" else "2")
            .put("figureurl_qq", Tencent.loginAvatar)
        Handler(Looper.getMainLooper()).post { listener?.onComplete(info) }
    }
}
