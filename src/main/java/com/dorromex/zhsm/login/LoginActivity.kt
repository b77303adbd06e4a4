/*
 * Offers three ways to sign in: one-key phone auth, QQ and WeChat. Each ends by posting to a
 * server endpoint, storing the returned token and user JSON through Config.editor, then closing
 * the activity. onCreate wires everything up: the phone auth helper is configured and asked for a
 * token at once, while QQ and WeChat logins start from events posted on the LiveEventBus keys
 * "login" and "wxlogin". The WeChat auth code returns through the "wxcode" key to wxlogin. QQ
 * results arrive via onActivityResult, which hands them to iUiListener; its completion fetches the
 * profile before qqlogin runs.
 */
package com.dorromex.zhsm.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.social.Social
import com.dorromex.social.config.PlatformType
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.BaseUIConfig
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.ZhuXiaoDialog
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.login.bean.QQUserInfo
import com.dorromex.zhsm.utils.Response
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.rxjava.rxlife.life
import com.tencent.connect.UserInfo
import com.tencent.tauth.DefaultUiListener
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import rxhttp.RxHttp

class LoginActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * These fields are assigned in onCreate and later dereferenced with !! inside the listeners,
     * so those callbacks rely on onCreate having already run.
     */
    var tencent: Tencent? = null
    var iUiListener: IUiListener? = null
    var agreeDialog: ZhuXiaoDialog? = null
    var phoneNumberAuthHelper: PhoneNumberAuthHelper? = null
    var mTokenResultListener: TokenResultListener? = null
    var baseUIConfig: BaseUIConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        Tencent.setIsPermissionGranted(true)
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this, "")
        var userinfolistener: DefaultUiListener? = null
        // Second QQ step, which receives the profile requested after iUiListener stores the token.
        // Gender maps to "1" only when ref.gender equals the compared literal, and to "2"
        // otherwise, including null or empty values. qqlogin takes tencent's openId, which
        // iUiListener.onComplete set earlier.
        userinfolistener = object : DefaultUiListener() {
            override fun onComplete(p0: Any?) { // 输出获取到的结果
                super.onComplete(p0)
                val ref = JSON.parseObject(p0.toString(), QQUserInfo::class.java)
                Log.e("--xinxi", ref.nickname + " " + ref.gender_type)
                var gender = ""
                gender = if (ref.gender == "男") {
                    "1"
                } else {
                    "2"
                }
                runOnUiThread {
                    qqlogin(tencent!!.openId, ref.nickname, gender, ref.figureurl_qq)
                }
            }
        }
        // First QQ step: on completion, the access token, expiry and openid from the response are
        // stored on tencent before UserInfo uses that token to fetch the profile into
        // userinfolistener. Cancel is ignored; errors and warnings are only logged.
        iUiListener = object : DefaultUiListener() {
            override fun onCancel() {}
            override fun onError(p0: UiError?) {
                Log.e("--", JSON.toJSONString(p0.toString()))
            }

            override fun onWarning(p0: Int) {
                Log.e("--", JSON.toJSONString(p0.toString()))
            }

            override fun onComplete(p0: Any?) {
                var ref: JSONObject = JSON.parseObject(p0.toString())
                tencent!!.setAccessToken(
                    ref.getString("access_token"),
                    ref.getString("expires_time")
                )
                tencent!!.setOpenId(ref.getString("openid"))
                var qqToken = tencent!!.getQQToken();
                UserInfo(this@LoginActivity, qqToken).getUserInfo(userinfolistener);
            }
        }

        agreeDialog = ZhuXiaoDialog(this)
        phoneNumberAuthHelper =
            PhoneNumberAuthHelper.getInstance(this, object : TokenResultListener {
                override fun onTokenSuccess(p0: String?) {
                    var ref = TokenRet.fromJson(p0)
                    if ("600000" == ref!!.code) {
                        if (ref.token != null && ref.token.length != 0) {
                            Log.e("--ok", ref.msg)
                            phoneNumberAuthHelper!!.quitLoginPage()
                            mobilelogin(ref.token)

                        }
                    } else if ("600001" == ref.code) {
                    } else {
                    }
                    phoneNumberAuthHelper!!.setAuthListener(this)
                }

                // Failures are only logged, and the activity stays open.
                override fun onTokenFailed(p0: String?) {
                    var ref = TokenRet.fromJson(p0)
                    Log.e("--error", ref!!.msg + " " + ref.token)


                }

            })
        // Another screen posts true on "login" to start QQ login, and false is ignored. "all" is
        // the scope passed to tencent.login, and the outcome comes back through onActivityResult.
        LiveEventBus.get<Boolean>("login").observe(this) {
            if (it == true) {
                tencent!!.login(this@LoginActivity, "all", iUiListener);
            }
        }
        // Posting true on "wxlogin" starts WeChat auth. The code taken from the returned map is
        // republished on "wxcode" rather than passed to wxlogin directly; errors are only logged.
        LiveEventBus.get<Boolean>("wxlogin").observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t == true) {
                    Social.auth(
                        applicationContext,
                        PlatformType.WEIXIN,
                        onSuccess = { type, map ->
                            var code = map?.get("code")
                            LiveEventBus.get<String>("wxcode").post(code)
                        },
                        onError = { type, i, str -> Log.e("--weixin", str.toString()) })

                }
            }
        })
     // Consumes the WeChat code posted above and sends it to the server.
     LiveEventBus.get<String>("wxcode").observe(this){
         Log.e("--code",it.toString())
         wxlogin(it!!)

     }

        // The secret is set and the environment checked before BaseUIConfig customises the auth
        // page, and only then is getLoginToken called, with 2000 milliseconds as its timeout.
        phoneNumberAuthHelper!!.reporter.setLoggerEnable(true)
        phoneNumberAuthHelper!!.setAuthSDKInfo(Config.ONE_KEY_AUTH_SECRET)
        phoneNumberAuthHelper!!.checkEnvAvailable(2)
        baseUIConfig = BaseUIConfig.init(
            6,
            this@LoginActivity,
            phoneNumberAuthHelper
        )
        baseUIConfig!!.configAuthPage()
        phoneNumberAuthHelper!!.getLoginToken(this, 2000)

    }

    override fun onClick(v: View) {
        when (v.id) {

        }
    }

    /**
     * Forwards activity results to the QQ SDK so that iUiListener receives the QQ login outcome.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Tencent.onActivityResultData(
            requestCode, resultCode, data,
            iUiListener
        )
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Exchanges the one-key phone token for a session. Response.data is re-serialised to JSON and
     * parsed as MyInfo, whose token and whole JSON are committed under "token" and "user". The
     * activity finishes in every outcome; a status other than 1 or a request error shows a toast
     * first. life(this) ties the subscription to this activity's lifecycle.
     */
    fun mobilelogin(token: String) {
        RxHttp.postForm("api/login/mobileLogin")
            .add("accessToken", token)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({

                if (it.status == 1) {
                    Log.e("--", JSON.toJSONString(it))
                    var info = JSON.parseObject(JSON.toJSONString(it.data), MyInfo::class.java)
                    Config.editor!!.putString("token", info.token)
                    Config.editor!!.putString("user", JSON.toJSONString(info))
                    Config.editor!!.commit()
                    finish()
                } else {
                    Toast.makeText(this, it.info, Toast.LENGTH_SHORT).show()
                    finish()
                }

            }, {
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                finish()
            })

    }

    /**
     * Performs the same exchange for a WeChat code, but parses the data as the login bean
     * UserInfo, not the Tencent UserInfo imported above, which is why the full name is used. On a
     * status other than 1 it finishes and then shows the toast. A request error is only logged,
     * and the activity stays open.
     */
    fun wxlogin(code: String) {
        RxHttp.postForm("api/login/wechatLogin").add("code", code)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe ({
                Log.e("--", JSON.toJSONString(it))

                if (it.status == 1) {

                    var info = JSON.parseObject(
                        JSON.toJSONString(it.data),
                        com.dorromex.zhsm.login.bean.UserInfo::class.java
                    )
                    Config.editor!!.putString("token", info.token)
                    Config.editor!!.putString("user", JSON.toJSONString(info))
                    Config.editor!!.commit()
                    finish()
                } else {
                    finish()
                    Toast.makeText(this, it.info, Toast.LENGTH_SHORT).show()

                }


            }, { ex -> Log.e("--", JSON.toJSONString(ex)) })


    }

    /**
     * Sends the QQ openid and profile fields to the server; sex is the "1" or "2" value from
     * userinfolistener. A success stores MyInfo exactly as mobilelogin does, and request errors
     * are only logged.
     */
    fun qqlogin(openid: String, nick: String, sex: String, avatar: String) {
        Log.e("--param", openid + " " + nick + " " + sex + " " + avatar)
        RxHttp.postForm("api/login/qqLogin")
            .add("openid", openid)
            .add("sex", sex)
            .add("nickname", nick)
            .add("avatar", avatar)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({

                Log.e("--", JSON.toJSONString(it))
                if (it.status == 1) {
                    var info = JSON.parseObject(JSON.toJSONString(it.data), MyInfo::class.java)
                    Config.editor!!.putString("token", info.token)
                    Config.editor!!.putString("user", JSON.toJSONString(info))
                    Config.editor!!.commit()

                    finish()
                } else {
                    finish()
                    Toast.makeText(this, it.info, Toast.LENGTH_SHORT).show()
                }


            }, { ex -> Log.e("--", ex.toString()) })

    }


}
