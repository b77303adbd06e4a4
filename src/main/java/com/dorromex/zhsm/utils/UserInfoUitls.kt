/*
 * Loads the user profile from api/User/my via RxHttp and observes the result on the Android main
 * thread. On status 1 it stores the token and the profile JSON in Config's preferences.
 */
package com.dorromex.zhsm.utils

import android.content.Context

import com.alibaba.fastjson.JSON
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.login.bean.UserInfo

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import rxhttp.RxHttp

class UserInfoUitls {
    fun getuserinfo(context : Context,listener: (info: UserInfo) -> Unit) {
            RxHttp.postForm("api/User/my")
                .asClass(Response::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.status == 1) {
                        // data comes back as an untyped value from the raw Response, so it is
                        // serialized to JSON and parsed again to get a typed UserInfo.
                        var info = JSON.parseObject(JSON.toJSONString(it.data), UserInfo::class.java)
                        Config.editor!!.putString("token", info.token)
                        Config.editor!!.putString("user", JSON.toJSONString(info))
                        Config.editor!!.commit()
                    }
                }, {
                })

        }
}
