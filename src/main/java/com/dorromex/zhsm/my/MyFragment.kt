/*
 * Renders the user's profile tab: login entry points, VIP status, sleep-target and wake-up
 * settings, and a timeline chart of the latest sleep session. onActivityCreated wires the click
 * handlers and dialogs, the QQ SDK, the one-key phone auth helper and the LiveEventBus observers.
 * Each login flow (phone token, WeChat code, QQ openid) posts to the server, stores the returned
 * token through Config.editor, then calls refresh() and getinfo(). Both of those POST the stored
 * token to api/User/my: refresh updates the VIP line and persists the profile, and getinfo fills
 * myInfo and the rest of the screen. Click handlers later read the shared fields myInfo,
 * target_hour, target_minuts and awakentime that getinfo leaves behind.
 */
package com.dorromex.zhsm.my

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.social.Social
import com.dorromex.social.config.PlatformType
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.BaseUIConfig
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.dialog.RingTimeDialog
import com.dorromex.zhsm.dialog.ShareDialog
import com.dorromex.zhsm.dialog.SleepTargetDialog
import com.dorromex.zhsm.login.LoginActivity1
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.login.bean.QQUserInfo
import com.dorromex.zhsm.my.bean.SleepTime
import com.dorromex.zhsm.sleep.SleepReportActivity
import com.dorromex.zhsm.sleep.SleepRingActivity
import com.dorromex.zhsm.utils.HttpResult
import com.dorromex.zhsm.utils.HttpUtils
import com.dorromex.zhsm.utils.Response
import com.dorromex.zhsm.utils.SimUtil
import com.dorromex.zhsm.utils.Url
import com.dorromex.zhsm.vip.VipChargeActivity
import com.dorromex.zhsm.widget.SleepCartogramView
import com.dorromex.zhsm.widget.WheelView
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

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import rxhttp.RxHttp

import okhttp3.FormBody

class MyFragment : Fragment(), View.OnClickListener {



    /**
     * Assigned in onActivityCreated and dereferenced with !! in every login branch. The set and
     * kaitong listeners are attached before this assignment. That works because clicks are
     * delivered on the main thread only after onActivityCreated has returned.
     */
    var phoneNumberAuthHelper: PhoneNumberAuthHelper? = null
    /**
     * Set to true by each user-started login. onTokenFailed opens LoginActivity1 only when this is
     * true. Nothing in this class sets it back to false.
     */
    var isneedlogin = false
    var baseUIConfig: BaseUIConfig? = null

    /**
     * QQ SDK handle. iUiListener stores the access token and openId on it, and userinfolistener
     * later reads openId back for qqlogin.
     */
    var tencent: Tencent? = null
    var sleeptimes = ArrayList<SleepTime>()

    /**
     * Wake-up lead time in minutes, taken from myInfo.awaken in getinfo and overwritten by the
     * ring-time dialog's submit. The flawaken handler maps 0, 15, 30 and 45 to wheel rows 0 to 3.
     */
    var awakentime = 0
    /**
     * Target sleep hour and minute, parsed from myInfo in getinfo and used to preset
     * SleepTargetDialog.
     */
    var target_hour = 0
    var target_minuts = 0
    var targetDialog: SleepTargetDialog? = null
    var ringTimeDialog: RingTimeDialog? = null
    var shareDialog: ShareDialog? = null
    /**
     * Replaced wholesale on each successful getinfo. Until then the share handlers see a default
     * MyInfo, so their sleep_analyse size check decides whether sharing starts.
     */
    var myInfo: MyInfo = MyInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my, container, false)
    }

    /**
     * Builds all wiring for the screen. The order matters only for the auth helper: it must be set
     * before a login click can run, and it is configured here with checkEnvAvailable and
     * BaseUIConfig before any token request.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Starts the profile request early. Its UI work is posted back to the UI thread later and
        // returns early if the view is gone.
        getinfo()

        // The dialogs are built once here. The fltarget handler builds a fresh SleepTargetDialog
        // on each click anyway.
        targetDialog = SleepTargetDialog(requireContext())
        shareDialog = ShareDialog(requireContext())
        ringTimeDialog = RingTimeDialog(requireContext())

        // Logged-in users go straight to settings. Otherwise the login fallback used throughout
        // runs: without a SIM card the regular LoginActivity1 opens, and with one the one-key auth
        // helper requests a token, with the result arriving in the TokenResultListener below.
        requireView().findViewById<ImageButton>(R.id.set).setOnClickListener {
            if (MyApp.instance.isLogin()) {
                startActivity(Intent(context, SettingActivity::class.java))
            } else {
                isneedlogin = true
                if (!SimUtil.hasSimCard(requireContext()))
                {
                    startActivity(Intent(requireContext(), LoginActivity1::class.java))
                } else {
                    phoneNumberAuthHelper!!.getLoginToken(context, 3000)
                }
            }
        }
        requireView().findViewById<Button>(R.id.kaitong).setOnClickListener {
            if (MyApp.instance.isLogin()) {
                startActivity(Intent(context, VipChargeActivity::class.java))
            } else {
                isneedlogin = true
                if (!SimUtil.hasSimCard(requireContext()))
                {
                    startActivity(Intent(requireContext(), LoginActivity1::class.java))
                } else {
                    phoneNumberAuthHelper!!.getLoginToken(context, 3000)
                }
            }
        }
        requireView().findViewById<Button>(R.id.login).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.info).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.toring).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.fltarget).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.flawaken).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.moreinfo).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.share1).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.share2).setOnClickListener(this)
        refresh()

        // Each chart entry is [startMs, endMs, colorAsLong], built in getinfo. The selected
        // entry's color picks the label: "清醒" (awake), "浅睡" (light) or "深睡" (deep), followed by
        // the HH:mm range. For example, an entry whose color equals #009A78 prints
        // "深睡\n23:10-23:40". Dream segments carry the #5E6B9D color, so they show the light-sleep
        // label. An entry matching none of the colors leaves the text unchanged.
        requireView().findViewById<SleepCartogramView>(R.id.sleepview)
            .setOnSelectedChanged { index ->
                val list = requireView().findViewById<SleepCartogramView>(R.id.sleepview).values
                val item = list[index]
                // Formatted in the device's default time zone, so the range shown follows local
                // clock time.
                val format = SimpleDateFormat("HH:mm")
                val time1 = format.format(Date(item[0]))
                val time2 = format.format(Date(item[1]))
                // parseColor returns a signed ARGB Int, negative for opaque colors. toLong
                // sign-extends it exactly as getinfo did when it stored the color, so equality
                // holds.
                if (Color.parseColor("#AB8C58").toLong() == item[2]) {
                    requireView().findViewById<TextView>(R.id.sleep_data)
                        .setText("清醒\n${time1}-${time2}")

                } else if (Color.parseColor("#5E6B9D").toLong() == item[2]) {
                    requireView().findViewById<TextView>(R.id.sleep_data)
                        .setText("浅睡\n${time1}-${time2}")
                } else if (Color.parseColor("#009A78").toLong() == item[2]) {
                    requireView().findViewById<TextView>(R.id.sleep_data)
                        .setText("深睡\n${time1}-${time2}")
                }
            }
        Tencent.setIsPermissionGranted(true)
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context, "")

        // Second step of QQ login. It receives the profile JSON and maps gender to the server's
        // form: exactly "男" gives "1" and anything else, including a missing value, gives "2". It
        // then calls qqlogin on the UI thread with the openId saved by iUiListener.
        userinfolistener = object : DefaultUiListener() {
            override fun onComplete(p0: Any?) {
                var userinfo = JSON.parseObject(p0.toString(), QQUserInfo::class.java)
                Log.e("--xinxi", userinfo.nickname + " " + userinfo.gender_type)
                var gender = if (userinfo.gender == "男") {
                    "1"
                } else {
                    "2"
                }

                // If the fragment has already detached, activity is null and the login request is
                // silently skipped.
                activity?.runOnUiThread {

                    qqlogin(
                        tencent!!.openId,
                        userinfo.nickname,
                        gender,
                        userinfo.figureurl_qq
                    )
                }

                super.onComplete(p0)
            }
        }
        // First step of QQ login. It receives the authorization JSON, stores access_token,
        // expires_time and openid on the Tencent instance, then fetches the user profile, whose
        // result goes to userinfolistener. The same listener receives results forwarded from
        // onActivityResult.
        iUiListener = object : DefaultUiListener() {
            override fun onComplete(p0: Any?) {

                Log.e("--授权", p0.toString())
                val jsonObject = JSON.parseObject(p0.toString())
                tencent!!.setAccessToken(
                    jsonObject.getString("access_token"),
                    jsonObject.getString("expires_time")
                )
                tencent!!.openId = jsonObject.getString("openid")
                val qqToken = tencent!!.qqToken
                val info = UserInfo(activity, qqToken)
                info.getUserInfo(userinfolistener)
            }

            override fun onError(p0: UiError?) {
                Log.e("--", JSON.toJSONString(p0.toString()))
            }

            override fun onCancel() {

            }

            override fun onWarning(p0: Int) {
                Log.e("--", JSON.toJSONString(p0.toString()))
            }
        }
        // Callback for the one-key phone login. Only code "600000" with a non-empty token closes
        // the auth page and exchanges the token through mobilelogin. Other success codes only
        // re-register the listener.
        phoneNumberAuthHelper =
            PhoneNumberAuthHelper.getInstance(
                context,
                object : TokenResultListener {
                    override fun onTokenSuccess(p0: String?) {
                        val ret = TokenRet.fromJson(p0)
                        if ("600000" == ret.code) {
                            val token = ret.token
                            if (!token.isNullOrEmpty()) {
                                Log.e("--ok", ret.msg)

                                phoneNumberAuthHelper!!.hideLoginLoading()
                                phoneNumberAuthHelper!!.quitLoginPage()

                                mobilelogin(ret.token)

                            }
                        } else if ("600001" == ret.code) {
                        }
                        // Re-registers this same listener object on the helper after every success
                        // callback.
                        phoneNumberAuthHelper!!.setAuthListener(this)
                    }

                    override fun onTokenFailed(p0: String?) {
                        val ret = TokenRet.fromJson(p0)
                        Log.e("--error", ret.msg + " " + ret.code)

                        // The code string must be numeric or toLong throws. Only 600008 is acted
                        // on: it opens LoginActivity1 when the user asked to log in. Every failure
                        // then hides the loading indicator.
                        when (ret.code.toLong()) {
                            600008L -> {
                                if (isneedlogin) {
                                    context!!.startActivity(
                                        Intent(
                                            context,
                                            LoginActivity1::class.java
                                        )
                                    )
                                }
                            }
                        }
                        phoneNumberAuthHelper!!.hideLoginLoading()

                    }

                })
        phoneNumberAuthHelper!!.reporter.setLoggerEnable(true)
        phoneNumberAuthHelper!!.setAuthSDKInfo(Config.ONE_KEY_AUTH_SECRET)
        phoneNumberAuthHelper!!.checkEnvAvailable(2)
        // The cast requires the hosting context to be an Activity. configAuthPage then applies the
        // page layout before any getLoginToken call.
        baseUIConfig = BaseUIConfig.init(
            6,
            requireContext() as Activity, phoneNumberAuthHelper
        )
        baseUIConfig!!.configAuthPage()
        // All observers are bound to viewLifecycleOwner, so they detach when the view is destroyed
        // and re-register on the next onActivityCreated. A true on "login" starts QQ authorization
        // with scope "all".
        LiveEventBus.get<Boolean>("login").observe(viewLifecycleOwner, Observer<Boolean> {
            if (it == true) {
                Log.e("--qqlogin", "--")
                tencent!!.login(activity, "all", iUiListener)
            }
        })
        // WeChat authorization. On success the auth code is re-posted on "wxcode" instead of being
        // handled here, and errors are ignored. A null code reaches wxlogin as the text "null"
        // through toString.
        LiveEventBus.get<Boolean>("wxlogin").observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t == true) {
                    Social.auth(
                        activity!!,
                        PlatformType.WEIXIN,
                        onSuccess = { _, map -> LiveEventBus.get<String>("wxcode").post(map?.get("code")) },
                        onError = { _, _, _ -> }
                    )


                }
            }

        })
        // Exchanges the code with the server and closes the one-key auth page in case the WeChat
        // option was chosen from inside it.
        LiveEventBus.get<String>("wxcode").observe(viewLifecycleOwner, Observer<String> {
            Log.e("--code", it.toString())
            wxlogin(it.toString())
            phoneNumberAuthHelper!!.quitLoginPage()

        })
        // Runs the same SIM-based login fallback as the buttons. The t!! means a null post on this
        // key throws.
        LiveEventBus.get<Boolean>("aliylogin").observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t!!) {
                    isneedlogin = true
                    Log.e("--sim", SimUtil.hasSimCard(requireContext()).toString())
                    if (!SimUtil.hasSimCard(requireContext()))
                    {
                        startActivity(Intent(context, LoginActivity1::class.java))
                    } else {
                        phoneNumberAuthHelper!!.getLoginToken(context, 3000)
                    }
                }
            }

        })
        // A true post reloads both the VIP line and the full profile, the same pair the login
        // flows run after storing a token.
        LiveEventBus.get<Boolean>("refreshinfo").observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t!!) {
                    refresh()
                    getinfo()
                }
            }

        })
        // Clears only the VIP hint. The other logged-out resets happen in onStart.
        LiveEventBus.get<Boolean>("quitlogin").observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t!!) {
                    requireView().findViewById<TextView>(R.id.viphint).setText("")


                }
            }

        })
Log.e("--sim", SimUtil.hasSimCard(requireContext()).toString())
    }


    /**
     * Each resume fires both profile requests. Combined with onStart's getinfo, a logged-in start
     * usually issues getinfo twice.
     */
    override fun onResume() {
        super.onResume()
        getinfo()
        refresh()
    }

    /**
     * Reloads the VIP status. The raw body is renamed key by key with plain string replacement,
     * for example "is_vip" becomes "isvip", so any value containing those substrings changes too.
     * The data is then parsed with Gson into a local MyInfo. myInfo is not touched. On status 1 it
     * updates the VIP line and button, then persists the token and profile JSON.
     */
    fun refresh() {
        val httpUtils = HttpUtils()
        httpUtils.request(
            Url.baseUrl + "api/User/my",
            FormBody.Builder()
                .add("token", Config.sharedpreference!!.getString("token", "").toString()).build()
        ) {
            val httpResult = JSON.parseObject(
                it.replace("is_vip", "isvip")
                    .replace("is_awake", "isawake")
                    .replace("is_audition", "isaudition")
                    .replace("is_share", "isshare"), HttpResult::class.java
            )
            if (httpResult.status == 1) {
                var info = Gson().fromJson(httpResult.data, MyInfo::class.java)
                Log.e("--info", info.isvip.toString())
                // This posts to the UI thread, so the nested runOnUiThread calls below run inline.
                // The preference writes also happen here, only while an activity is attached.
                activity?.runOnUiThread {


                    if (info.isvip == 1) {
                        activity?.runOnUiThread {
                            // The response may arrive after the view is destroyed, and requireView
                            // would then throw.
                            if (view == null) return@runOnUiThread
                            // vip_endtime is in seconds and is multiplied by 1000 for Date, then
                            // shown as yyyy-MM-dd in the default time zone.
                            requireView().findViewById<TextView>(R.id.viphint).setText("会员有效期至${SimpleDateFormat("yyyy-MM-dd").format(Date(info.vip_endtime.toLong() * 1000))}")
                            requireView().findViewById<Button>(R.id.kaitong).setText("查看会员")
                        }

                    } else {
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            requireView().findViewById<TextView>(R.id.viphint)
                                .setText("畅想VIP 功能，提供更多睡眠服务")
                            requireView().findViewById<Button>(R.id.kaitong).setText("开通会员")
                        }
                    }
                    Config.editor!!.putString("token", info.token)
                    Config.editor!!.putString("myinfo", JSON.toJSONString(info))
                    // commit writes synchronously, so the new token is on disk before the next
                    // request reads it.
                    Config.editor!!.commit()

                }
            }
        }


    }

    /**
     * The view exists here because onStart follows onCreateView. When logged out, it resets the
     * screen to its logged-out form: it hides settings, sharing and the chart, shows the login
     * button and dashes, and loads an empty model so the default avatar shows.
     */
    override fun onStart() {
        super.onStart()

        if (MyApp.instance.isLogin()) {
            getinfo()
        } else {
            requireView().findViewById<TextView>(R.id.hint3).setVisibility(View.GONE)
            requireView().findViewById<LinearLayout>(R.id.setbox).setVisibility(View.GONE)
            requireView().findViewById<TextView>(R.id.moreinfo).setVisibility(View.INVISIBLE)

            requireView().findViewById<ImageView>(R.id.share1).setVisibility(View.INVISIBLE)
            requireView().findViewById<ImageView>(R.id.share2).setVisibility(View.INVISIBLE)
            requireView().findViewById<LinearLayout>(R.id.llinfo).setVisibility(View.INVISIBLE)
            requireView().findViewById<Button>(R.id.login).setVisibility(View.VISIBLE)

            // Placeholder and error are both default_avatar, so the head shows the default image
            // whatever Glide does with the empty string.
            Glide.with(requireContext())
                .load("")
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.mipmap.default_avatar)
                .error(R.mipmap.default_avatar)
                .into(requireView().findViewById<ImageView>(R.id.head))

            requireView().findViewById<RecyclerView>(R.id.sleeplist).setVisibility(View.GONE)
            requireView().findViewById<SleepCartogramView>(R.id.sleepview).setVisibility(View.GONE)
            requireView().findViewById<ImageView>(R.id.nodata).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.sleeplength).setText("- -")
            requireView().findViewById<TextView>(R.id.sleepquality).setText("- -")
        }
    }

    var iUiListener: IUiListener? = null

    var userinfolistener: IUiListener? = null

    /**
     * Hands the activity result to the Tencent SDK so QQ authorization results reach iUiListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("--result", JSON.toJSONString(data))
        Tencent.onActivityResultData(
            requestCode,
            resultCode,
            data,
            iUiListener
        )
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.login -> {//登录
                isneedlogin = true
                if (!SimUtil.hasSimCard(requireContext()))
                {
                    startActivity(Intent(context, LoginActivity1::class.java))
                } else {
                    phoneNumberAuthHelper!!.getLoginToken(context, 3000)
                }


            }
            R.id.info -> {//个人信息

                if (MyApp.instance.isLogin()) {
                    startActivity(Intent(context, PerfectInformationActivity::class.java))
                } else {
                    isneedlogin = true
                    if (!SimUtil.hasSimCard(requireContext()))
                    {
                        startActivity(Intent(context, LoginActivity1::class.java))
                    } else {
                        phoneNumberAuthHelper!!.getLoginToken(context, 3000)
                    }

                }
            }
            R.id.toring -> {
                startActivity(Intent(context, SleepRingActivity::class.java))
            }
            // A new dialog is built each time, then preset from the target fields. The minute is
            // passed plus one: a target of 30 becomes setMinuts(31). hour and second are seeded
            // from myInfo's strings, so submitting without changes sends the current values back.
            R.id.fltarget -> {
                targetDialog = SleepTargetDialog(requireContext())
                targetDialog!!.show()
                targetDialog!!.setHour(target_hour)
                targetDialog!!.setMinuts(target_minuts + 1)
                targetDialog!!.hour = myInfo.sleep_hour
                targetDialog!!.second = myInfo.sleep_minute
                targetDialog!!.setSubmitClick(View.OnClickListener {
                    editSleepTarget(targetDialog!!.hour, targetDialog!!.second)
                })


            }
            // Preselects the wheel row that matches awakentime. Any value other than 0, 15, 30 or
            // 45 leaves the wheel where it was.
            R.id.flawaken -> {
                ringTimeDialog!!.show()
                Log.e("--awaken", awakentime.toString())
                when (awakentime) {
                    0 -> {
                        ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).setSeletion(0)
                    }
                    15 -> {
                        ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).setSeletion(1)
                    }
                    30 -> {
                        ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).setSeletion(2)
                    }
                    45 -> {
                        ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).setSeletion(3)
                    }
                }
                // Seeds the dialog's time from the current row so a submit without scrolling still
                // has a label.
                ringTimeDialog!!.time = ringTimeDialog!!.times[ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).seletion]

                // Maps the chosen label back to minutes, for example "30分钟" gives "30". awakentime
                // is updated before the request, so it changes even if saving fails. An
                // unrecognised label sends an empty string.
                ringTimeDialog!!.setSubmitClick(View.OnClickListener {
                    var time = ""
                    time = when (ringTimeDialog!!.time) {
                        "禁用" -> {
                            awakentime = 0
                            "0"
                        }
                        "15分钟" -> {
                            awakentime = 15
                            "15"
                        }
                        "30分钟" -> {
                            awakentime = 30
                            "30"
                        }
                        "45分钟" -> {
                            awakentime = 45
                            "45"
                        }
                        else -> {
                            ""
                        }


                    }

                    editAwaken(time)
                })
            }
            R.id.moreinfo -> {
                if (MyApp.instance.isLogin()) {
                    startActivity(Intent(context, SleepReportActivity::class.java))
                } else {
                    isneedlogin = true
                    if (!SimUtil.hasSimCard(requireContext()))
                    {
                        startActivity(Intent(context, LoginActivity1::class.java))
                    } else {
                        phoneNumberAuthHelper!!.getLoginToken(context, 3000)
                    }
                }

            }
            // Both share targets need a login and at least one sleep_analyse item. share1 sends
            // type 1 and share2 sends type 0, with the full myInfo attached for
            // ShareSleepActivity.
            R.id.share1 -> {
                if (!MyApp.instance.isLogin()) {
                    isneedlogin = true
                    if (!SimUtil.hasSimCard(requireContext()))
                    {
                        startActivity(Intent(context, LoginActivity1::class.java))
                    } else {
                        phoneNumberAuthHelper!!.getLoginToken(context, 3000)
                    }
                } else {
                    if (myInfo.sleep_analyse.size <= 0) {
                        Toast.makeText(context, "暂无睡眠数据", Toast.LENGTH_SHORT).show()
                    } else {
                        startActivity(
                            Intent(requireContext(), ShareSleepActivity::class.java)
                                .putExtra("type", 1)
                                .putExtra("info", myInfo)
                        )
                    }


                }

            }
            R.id.share2 -> {
                if (MyApp.instance.isLogin()) {

                    if (myInfo.sleep_analyse.size <= 0) {
                        Toast.makeText(context, "暂无睡眠数据", Toast.LENGTH_SHORT).show()
                    } else {
                        startActivity(
                            Intent(requireContext(), ShareSleepActivity::class.java)
                                .putExtra("type", 0)
                                .putExtra("info", myInfo)
                        )
                    }
                } else {
                    isneedlogin = true
                    if (!SimUtil.hasSimCard(requireContext()))
                    {
                        startActivity(Intent(context, LoginActivity1::class.java))
                    } else {
                        phoneNumberAuthHelper!!.getLoginToken(context, 3000)
                    }
                }

            }
        }
    }

    /**
     * Saves the target through RxHttp. life(this) ties the subscription to this fragment's
     * lifecycle. On status 1 it closes the dialog and reloads the profile. Any other status or
     * error leaves the dialog open with no message.
     */
    fun editSleepTarget(hour: String, second: String) {

        RxHttp.postForm("api/User_sleep/save_clock_setting")
            .add("sleep_hour", hour)
            .add("sleep_minute", second)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1) {
                    targetDialog!!.dismiss()
                    getinfo()
                }
            }, {

            })

    }

    /**
     * time must be numeric, because the success path posts time.toInt() on "setawaken". On status
     * 1 it closes the dialog and reloads both the profile and the VIP line.
     */
    fun editAwaken(time: String) {

        RxHttp.postForm("api/User_sleep/save_clock_setting")
            .add("awaken", time)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                if (it.status == 1) {
                    ringTimeDialog!!.dismiss()
                    getinfo()
                    refresh()
                    LiveEventBus.get<Int>("setawaken").post(
                        time.toInt()
                    )
                }
            }, {

            })

    }

    /**
     * Loads the full profile from the same endpoint as refresh, but without the key renaming and
     * using fastjson. myInfo is assigned on the callback's thread before the UI update is posted,
     * so handlers see the new data even when the view is gone.
     */
    fun getinfo() {

        val httpUtils = HttpUtils()
        httpUtils.request(
            Url.baseUrl + "api/User/my",
            FormBody.Builder()
                .add("token", Config.sharedpreference!!.getString("token", "").toString()).build()
        ) {

            Log.e("--info", JSON.toJSONString(it))

            val httpResult = JSON.parseObject(
                it, HttpResult::class.java
            )


            if (httpResult.status == 1) {
                myInfo = JSON.parseObject(httpResult.data, MyInfo::class.java)
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<TextView>(R.id.hint3).setVisibility(View.VISIBLE)
                    requireView().findViewById<LinearLayout>(R.id.setbox)
                        .setVisibility(View.VISIBLE)
                    requireView().findViewById<TextView>(R.id.moreinfo).setVisibility(View.VISIBLE)

                    requireView().findViewById<ImageView>(R.id.share1).setVisibility(View.VISIBLE)
                    requireView().findViewById<ImageView>(R.id.share2).setVisibility(View.VISIBLE)

                    Log.e("--is login", MyApp.instance.isLogin().toString())

                    requireView().findViewById<TextView>(R.id.hint3).setVisibility(View.VISIBLE)
                    requireView().findViewById<LinearLayout>(R.id.setbox)
                        .setVisibility(View.VISIBLE)

                    // First sets the ring name by treating clock_ringing as an index into
                    // ringnames. The loop further down then replaces it by matching clock_ringing
                    // against ids.
                    if (!myInfo.clock_ringing.isNullOrEmpty()) {
                        requireView().findViewById<TextView>(R.id.ringname).setText(
                            MyApp.instance.ringnames.get(
                                myInfo.clock_ringing.toInt()
                            )
                        )

                    }

                    Glide.with(requireContext())
                        .load(myInfo.avatar)
                        .apply(RequestOptions.circleCropTransform())
                        .placeholder(R.mipmap.default_avatar)
                        .error(R.mipmap.default_avatar)
                        .into(requireView().findViewById<ImageView>(R.id.head))
                    requireView().findViewById<Button>(R.id.login).setVisibility(View.INVISIBLE)
                    requireView().findViewById<LinearLayout>(R.id.llinfo)
                        .setVisibility(View.VISIBLE)

                    requireView().findViewById<TextView>(R.id.name).setText(myInfo.nickname)
                    requireView().findViewById<TextView>(R.id.hint).setText("记录睡眠 ")
                    // sign_num goes through Double to tolerate values like "12.0", which gives
                    // "12天".
                    requireView().findViewById<TextView>(R.id.daynum).setText(
                        myInfo.sign_num.toDouble().toInt().toString() + "天"
                    )
                    // Missing length or quality falls back to "_  _". A present value also turns
                    // the matching share icon green.
                    var sleeplength = "_  _"
                    var sleepquality = "_  _"
                    if (!myInfo.sleep_length.isNullOrEmpty()) {
                        sleeplength = myInfo.sleep_length
                    }
                    if (!myInfo.sleep_length.isNullOrEmpty()) {
                        requireView().findViewById<ImageView>(R.id.share1)
                            .setImageResource(R.mipmap.green_share)

                    }
                    if (!myInfo.sleep_level.isNullOrEmpty()) {
                        requireView().findViewById<ImageView>(R.id.share2)
                            .setImageResource(R.mipmap.green_share)

                    }
                    if (!myInfo.sleep_level.isNullOrEmpty()) {
                        sleepquality = myInfo.sleep_level
                    }
                    requireView().findViewById<TextView>(R.id.sleeplength).setText(sleeplength)
                    requireView().findViewById<TextView>(R.id.sleepquality).setText(sleepquality)
                    // sleep_hour and sleep_minute must be plain integer strings here, or toInt
                    // throws inside the UI callback.
                    target_hour = myInfo.sleep_hour.toInt()
                    target_minuts = (myInfo.sleep_minute).toInt()

                    requireView().findViewById<TextView>(R.id.sleep_target)
                        .setText(myInfo.sleep_hour + "时" + myInfo.sleep_minute + "分")

                    // Parsed through Double so "15.0" works: 15 shows "15分钟", and 0 shows an empty
                    // label.
                    val awaken = (myInfo.awaken).toDouble().toInt()
                    awakentime = (myInfo.awaken).toDouble().toInt()
                    Log.e("--awakentime", myInfo.awaken.toString())
                    if (awaken == 0) {
                        requireView().findViewById<TextView>(R.id.awaken).setText("")
                    } else
                        requireView().findViewById<TextView>(R.id.awaken).setText(
                            "${awaken}分钟"
                        )


                    // ids and ringnames are read as parallel lists. The last id equal to
                    // clock_ringing decides the name, and no match keeps the earlier text.
                    var times = MyApp.instance.ids.size
                    if (times > 0) {
                        for (i in 0 until times) {
                            if (myInfo.clock_ringing == MyApp.instance.ids.get(i)) {
                                requireView().findViewById<TextView>(R.id.ringname).setText(
                                    MyApp.instance.ringnames.get(i)
                                )

                            }

                        }
                    }


                    // With no analysis items the chart, list, details and share icons are hidden
                    // and the nodata image is shown.
                    if (myInfo.sleep_analyse.size > 0) {

                        requireView().findViewById<RecyclerView>(R.id.sleeplist)
                            .setVisibility(View.VISIBLE)
                        requireView().findViewById<SleepCartogramView>(R.id.sleepview)
                            .setVisibility(View.VISIBLE)
                        requireView().findViewById<ImageView>(R.id.nodata).setVisibility(View.GONE)
                        requireView().findViewById<TextView>(R.id.sleep_data)
                            .setVisibility(View.VISIBLE)
                        requireView().findViewById<TextView>(R.id.moreinfo)
                            .setVisibility(View.VISIBLE)
                        requireView().findViewById<ImageView>(R.id.share1)
                            .setVisibility(View.VISIBLE)
                        requireView().findViewById<ImageView>(R.id.share2)
                            .setVisibility(View.VISIBLE)
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.sleeplist)
                            .setVisibility(View.GONE)
                        requireView().findViewById<SleepCartogramView>(R.id.sleepview)
                            .setVisibility(View.GONE)
                        requireView().findViewById<ImageView>(R.id.nodata)
                            .setVisibility(View.VISIBLE)
                        requireView().findViewById<TextView>(R.id.sleep_data)
                            .setVisibility(View.GONE)
                        requireView().findViewById<TextView>(R.id.moreinfo)
                            .setVisibility(View.GONE)
                        requireView().findViewById<ImageView>(R.id.share1)
                            .setVisibility(View.GONE)
                        requireView().findViewById<ImageView>(R.id.share2)
                            .setVisibility(View.GONE)
                    }


                    Log.e("--开始时间戳", myInfo.start_sleep_timestamp.toString())
                    // Builds the chart segments. start is in seconds and each analysis item
                    // contributes four consecutive segments in milliseconds: awake, light, deep
                    // and dream. For example, start 1000 with durations 60, 120, 300 and 30 gives
                    // awake [1000000, 1060000], light [1060000, 1180000], deep [1180000, 1480000]
                    // and dream [1480000, 1510000].
                    var values = ArrayList<Array<Long>>()

                    var start = myInfo.start_sleep_timestamp.toLong()

                    for (i in 0 until myInfo.sleep_analyse.size) {

                        var item = myInfo.sleep_analyse.get(i)

                        var sleepdata = ArrayList<String>()
                        // Order matters: indexes 0 to 3 below are read as awake, light, deep and
                        // dream.
                        item.wake_up_time.let { it1 -> sleepdata.add(it1) }//清醒
                        item.light_sleep_time.let { it1 -> sleepdata.add(it1) }//浅睡眠
                        item.deep_sleep_time.let { it1 -> sleepdata.add(it1) }//深睡
                        item.dream_time.let { it1 -> sleepdata.add(it1) }//梦境

                        // Each duration is multiplied as Int seconds times 1000 before being added
                        // to the Long, so a single duration above 2147483 seconds wraps around.
                        var awake =
                            longArrayOf(
                                start * 1000,
                                start * 1000 + sleepdata[0].toDouble().toInt() * 1000,
                                Color.parseColor("#AB8C58").toLong()
                            )//清醒色值
                        var light = longArrayOf(
                            start * 1000 + sleepdata[0].toDouble().toInt() * 1000,
                            (start * 1000 + sleepdata[0].toDouble().toInt() * 1000) + sleepdata[1].toDouble()
                                .toInt() * 1000,
                            Color.parseColor("#5E6B9D").toLong()
                        )

                        var deep = longArrayOf(
                            start * 1000 + sleepdata[0].toDouble().toInt() * 1000 + sleepdata[1].toDouble()
                                .toInt() * 1000,
                            (start * 1000 + sleepdata[0].toDouble().toInt() * 1000) + sleepdata[1].toDouble()
                                .toInt() * 1000 + sleepdata[2].toDouble().toInt() * 1000,
                            Color.parseColor("#009A78").toLong()
                        )
                        var dream = longArrayOf(
                            (start * 1000 + sleepdata[0].toDouble().toInt() * 1000) + sleepdata[1].toDouble()
                                .toInt() * 1000 + sleepdata[2].toDouble().toInt() * 1000,
                            (start * 1000 + sleepdata[0].toDouble().toInt() * 1000) + sleepdata[1].toDouble()
                                .toInt() * 1000 + sleepdata[2].toDouble().toInt() * 1000 + sleepdata[3].toDouble()
                                .toInt() * 1000,
                            Color.parseColor("#5E6B9D").toLong()
                        )
                        values.add(awake.toTypedArray())
                        values.add(light.toTypedArray())
                        values.add(deep.toTypedArray())
                        values.add(dream.toTypedArray())
                        Log.e(
                            "--color",
                            "${Color.parseColor("#AB8C58")} ${Color.parseColor("#5E6B9D")} ${
                                Color.parseColor("#009A78")
                            }"
                        )
                        // The next item's start advances by period_time seconds, not by the sum of
                        // the four durations, so the server's period sets the spacing between
                        // items.
                        start += item.period_time.toDouble().toInt()

                    }
                    requireView().findViewById<SleepCartogramView>(R.id.sleepview)
                        .setValues(values)

                }
            }
        }
    }


    /**
     * Exchanges the one-key token for a session. On status 1 the data is re-serialized, renamed,
     * parsed into UserInfo and stored under "token" and "user", then both profile loads run. A
     * failed status shows the server's message, and request errors are ignored.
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
                    var data = JSON.toJSONString(it.data)
                    var info = JSON.parseObject(
                        data.replace("is_vip", "isvip")
                            .replace("is_vip", "isvip")
                            .replace("is_awake", "isawake")
                            .replace("is_audition", "isaudition")
                            .replace("is_share", "isshare"), com.dorromex.zhsm.login.bean.UserInfo::class.java
                    )
                    Config.editor!!.putString("token", info.token)
                    Config.editor!!.putString("user", JSON.toJSONString(info))
                    Config.editor!!.commit()
                    refresh()
                    getinfo()

                } else {
                    Toast.makeText(context, it.info, Toast.LENGTH_SHORT).show()
                }
            },
                {

                })

    }

    /**
     * Same flow as mobilelogin, but the WeChat code is sent and the data is serialized with
     * WriteMapNullValue so null fields stay as explicit nulls before Gson parses it.
     */
    fun wxlogin(code: String) {
        RxHttp.postForm("api/login/wechatLogin")
            .add("code", code)
            .asClass(Response::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .life(this)
            .subscribe({
                Log.e("--", JSON.toJSONString(it))
                if (it.status == 1) {
                    var data = Gson()
                    var info = data.fromJson(
                        JSON.toJSONString(
                            it.data,
                            SerializerFeature.WriteMapNullValue
                        )
                            .replace("is_vip", "isvip")
                            .replace("is_awake", "isawake")
                            .replace("is_audition", "isaudition")
                            .replace("is_share", "isshare"), com.dorromex.zhsm.login.bean.UserInfo::class.java
                    )
                    Config.editor!!.putString("token", info.token)
                    Config.editor!!.putString("user", JSON.toJSONString(info))
                    Config.editor!!.commit()
                    refresh()
                    getinfo()
                } else {
                    Toast.makeText(context, it.info, Toast.LENGTH_SHORT).show()
                }
            },
                {
                    Log.e("--", JSON.toJSONString(it))

                })

    }

    /**
     * Registers or logs in the QQ user with openid, sex ("1" or "2" from userinfolistener),
     * nickname and avatar URL, then stores the session exactly as the other login methods do.
     */
    fun qqlogin(openid: String, nick: String, sex: String, avatar: String) {
        Log.e("--param", "${openid} $nick $sex $avatar")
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
                    var data = JSON.toJSONString(it.data)

                    var info = JSON.parseObject(
                        data.replace("is_vip", "isvip")
                            .replace("is_awake", "isawake")
                            .replace("is_audition", "isaudition")
                            .replace("is_share", "isshare"), com.dorromex.zhsm.login.bean.UserInfo::class.java
                    )
                    Config.editor!!.putString("token", info.token)
                    Config.editor!!.putString("user", JSON.toJSONString(info))
                    Config.editor!!.commit()
                    refresh()
                    getinfo()
                } else {
                    Toast.makeText(context, it.info, Toast.LENGTH_SHORT).show()
                }
            },
                {
                    Log.e("--", it.toString())

                })

    }
}
