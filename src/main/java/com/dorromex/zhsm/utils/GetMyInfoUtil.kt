/*
 * Fetches the current user's profile from api/User/my through HttpUtils, posting the saved token
 * as a form field. The reply is parsed into HttpResult. On status 1 its data becomes a MyInfo, and
 * its token and JSON are written back to Config's preferences before the listener receives it on
 * OkHttp's callback thread.
 */
package com.dorromex.zhsm.utils

import com.alibaba.fastjson.JSON
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.login.bean.MyInfo

import okhttp3.FormBody

class GetMyInfoUtil {
    fun getinfo(listener: (info: MyInfo) -> Unit) {
        val utils = HttpUtils()
        utils.request(Url.baseUrl + "api/User/my",
            FormBody.Builder()
                .add("token", Config.sharedpreference!!.getString("token", "").toString())

                .build()) {
            // The renaming is plain text replacement over the whole body, so values containing
            // these words change too, not just keys.
            val res1 = JSON.parseObject(it.replace("is_vip", "isvip")
                .replace("is_awake", "isawake")
                .replace("is_audition", "isaudition")
                .replace("is_share", "isshare"),
                HttpResult::class.java)
            // Any other status leaves storage untouched and never calls the listener.
            if (res1.status == 1) {
                val myinfo =
                    JSON.parseObject(res1.data.toString(), MyInfo::class.java)
                Config.editor!!.putString("token", myinfo.token)
                Config.editor!!.putString("user", JSON.toJSONString(myinfo))
                Config.editor!!.commit()
                listener(myinfo)
            }

        }
    }
}
