/*
 * Shows a shareable card that sums up the user's sleep. The `type` intent extra picks either a
 * sleep-quality card or a sleep-length card. onCreate keeps the screen on and shows the chosen
 * card. It then starts getinfo and wires the WeChat and Moments buttons, which turn the visible
 * card into a bitmap through card() and pass it to Social.share. getinfo posts the stored token to
 * one of two endpoints and parses the reply with fastjson. Inside runOnUiThread it then fills the
 * card's text views and chart. The `type` field is read by onCreate, card and getinfo, so it is
 * set before getinfo runs.
 */
package com.dorromex.zhsm.my

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.toColorInt

import com.alibaba.fastjson.JSON
import com.dorromex.social.Social
import com.dorromex.social.config.PlatformType
import com.dorromex.zhsm.R
import com.dorromex.zhsm.base.Config
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.my.bean.SleepLength
import com.dorromex.zhsm.my.bean.SleepQuelity
import com.dorromex.zhsm.utils.GetMyInfoUtil
import com.dorromex.zhsm.utils.HttpResult
import com.dorromex.zhsm.utils.HttpUtils
import com.dorromex.zhsm.utils.Url
import com.dorromex.zhsm.widget.SleepCartogramView

import kotlinx.android.synthetic.main.activity_share_sleep.*

import okhttp3.FormBody

class ShareSleepActivity : AppCompatActivity() {
    /**
     * 0 selects the sleep-quality card and endpoint; any other value selects the sleep-length
     * card.
     */
    var type: Int = 0;
    var myInfo: MyInfo?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_sleep)
        // The changed params take effect when they are assigned back to window.attributes below.
        val lp = window.attributes
        //保持屏幕常亮
        lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        lp.alpha = 1f
        //绑定属性
        window.attributes = lp
        // A missing extra defaults to 0, so the sleep-quality card is shown.
        type = intent.getIntExtra("type", 0)
        // The no-data view is hidden here, and nothing in this activity shows it again.
        nodata.visibility = View.GONE
        // The request only fills the views when its reply arrives, so a share tapped before that
        // captures the card without its data.
        getinfo()
        if (type == 0) {
            share_length.visibility = View.VISIBLE
            share_shape.visibility = View.GONE
        } else {
            share_shape.visibility = View.VISIBLE
            share_length.visibility = View.GONE
        }

        // card() runs at tap time, so the bitmap holds whatever data has loaded by then; the three
        // trailing lambdas are callbacks that do nothing here.
        toweixin.setOnClickListener {
            Social.share(
                this@ShareSleepActivity,
                PlatformType.WEIXIN,
                card(),
                "发现一个治愈系的声音，和我一起来听~",
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                "助你安然入眠~",
                null,
                null,
                { }, { _, _, _ -> }, { }
            )
        }
        // Same call as the WeChat button; only the platform differs.
        tocircle.setOnClickListener {
            Social.share(
                this@ShareSleepActivity,
                PlatformType.WEIXIN_CIRCLE,
                card(),
                "发现一个治愈系的声音，和我一起来听~",
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                "助你安然入眠~",
                null,
                null,
                { }, { _, _, _ -> }, { }
            )
        }
        // Each card layout has its own close button, and both end the activity.
        sclose.setOnClickListener {
            finish()
        }
        shapedclose.setOnClickListener {
            finish()
        }
    }

    // 分享时截取当前显示的卡片，带上已加载的数据
    fun card(): Bitmap? {
        // Picks the same view that onCreate made visible, so the shared image matches the screen.
        val card = if (type == 0) share_length else share_shape
        // The drawing cache renders the view into a bitmap, and drawingCache can be null if it
        // cannot be built, hence the nullable return.
        card.isDrawingCacheEnabled = true
        card.buildDrawingCache()
        return card.drawingCache
    }

    fun getinfo() {
        if (type == 0) {
            // The token comes from shared preferences, with an empty string if it is missing; the
            // `!!` throws if Config.sharedpreference was never set.
            HttpUtils().request(
                Url.baseUrl + "api/User/sleep_quality",
                FormBody.Builder()
                    .add("token", "${Config.sharedpreference!!.getString("token", "")}")
                    .build()
            ) {
                Log.e("--info", JSON.toJSONString(it))
                val httpResult = JSON.parseObject(it, HttpResult::class.java)
                // Only status 1 is handled; any other status leaves the card unfilled.
                if (httpResult.status == 1) {
                    // A payload containing "[]" anywhere is treated as having no data and is
                    // skipped.
                    if (!httpResult.data.contains("[]")) {
                        val sleepQuelity =
                            JSON.parseObject(
                                httpResult.data,
                                SleepQuelity::class.java
                            )
                        // View updates go through runOnUiThread so they run on the main thread,
                        // whatever thread delivers the callback.
                        runOnUiThread {
                            val list = ArrayList<Array<Long>>()//数据
                            // ref starts as the sleep start time from the "info" extra, or from
                            // MyApp's user_2 when the extra is absent.
                            var ref: Long = ((intent.getSerializableExtra("info") as? MyInfo) ?: com.dorromex.zhsm.MyApp.instance.user_2).start_sleep_timestamp.toLong()
                            // The callback replaces ref with the start time that GetMyInfoUtil
                            // returns.
                            GetMyInfoUtil().getinfo {
                                ref = it.start_sleep_timestamp.toLong()
                            }
                            if (sleepQuelity.sleep_analyse.size > 0) {
                                // Each analysis entry adds four back-to-back segments of [start
                                // ms, end ms, colour]: awake, light, deep, dream. Example with
                                // ref=1000 and durations 60, 120, 300, 30: awake
                                // 1,000,000–1,060,000; light to 1,180,000; deep to 1,480,000;
                                // dream to 1,510,000.
                                sleepQuelity.sleep_analyse.forEachIndexed { index, sleep_analyse ->
                                    val l = ArrayList<String>()
                                    l.add(sleep_analyse.wake_up_time)
                                    l.add(sleep_analyse.light_sleep_time)
                                    l.add(sleep_analyse.deep_sleep_time)
                                    l.add(sleep_analyse.dream_time)
                                    val awake = longArrayOf(
                                        (ref * 1000),
                                        (ref * 1000 + l[0].toDouble().toInt() * 1000),
                                        "#AB8C58".toColorInt().toLong()
                                    )//清醒
                                    val light = longArrayOf(
                                        (ref * 1000 + l[0].toDouble().toInt() * 1000),
                                        (ref * 1000 + l[0].toDouble().toInt() * 1000 + l[1].toDouble().toInt() * 1000),
                                        "#5E6B9D".toColorInt().toLong()
                                    )//轻睡
                                    val deep = longArrayOf(
                                        (ref * 1000 + l[0].toDouble().toInt() * 1000 + l[1].toDouble().toInt() * 1000),
                                        (ref * 1000 + l[0].toDouble().toInt() * 1000 + l[1].toDouble().toInt() * 1000 + l[2].toDouble().toInt() * 1000),
                                        "#009A78".toColorInt().toLong()
                                    )//深睡
                                    // Dream segments reuse the light-sleep colour.
                                    val dream = longArrayOf(
                                        (ref * 1000 + l[0].toDouble().toInt() * 1000 + l[1].toDouble().toInt() * 1000 + l[2].toDouble().toInt() * 1000),
                                        (ref * 1000 + l[0].toDouble().toInt() * 1000 + l[1].toDouble().toInt() * 1000 + l[2].toDouble().toInt() * 1000 + l[3].toDouble().toInt() * 1000),
                                        "#5E6B9D".toColorInt().toLong()
                                    )//梦境
                                    list.add(awake.toTypedArray())
                                    list.add(light.toTypedArray())
                                    list.add(deep.toTypedArray())
                                    list.add(dream.toTypedArray())
                                    Log.e(
                                        "--color", "#AB8C58".toColorInt().toLong().toString()
                                                + " " + "#5E6B9D".toColorInt()
                                            .toLong().toString() + " " + "#009A78".toColorInt()
                                            .toLong().toString()
                                    )
                                    // Before the next entry, ref moves forward by this entry's
                                    // period_time, truncated to a whole number.
                                    ref += sleep_analyse.period_time.toDouble().toInt().toLong()
                                }
                            }
                            s_level.text = sleepQuelity.sleep_level
                            // The ranking string is inserted exactly as the server returns it.
                            s_hint.text =
                                "您的睡眠已超过全国" + sleepQuelity.sleepQualityRanking + "的用户"
                            s_date.text = sleepQuelity.sleep_time
                            share_length.findViewById<SleepCartogramView>(R.id.quelityview)
                                .visibility = View.VISIBLE
                            s_time.text = sleepQuelity.sleep_length
                            s_time1.text = sleepQuelity.deep_sleep_length
                            // A value of 0 marks total sleep as insufficient with the warning
                            // style; any other number shows the normal style. toInt throws on
                            // non-numeric text.
                            if (sleepQuelity.is_sleep_sys_purpose.toInt() == 0) {
                                s_type.text = "不足"
                                s_type.setBackgroundResource(R.drawable.no_normal_shape)
                                s_type.setTextColor(Color.parseColor("#9D4B57"))
                            } else {
                                s_type.text = "正常"
                                s_type.setBackgroundResource(R.drawable.normal_shape)
                                s_type.setTextColor(Color.parseColor("#009A78"))
                            }
                            // Same rule applied to deep sleep, using the second badge.
                            if (sleepQuelity.is_deep_sleep_purpose.toInt() == 0) {
                                s_type1.text = "不足"
                                s_type1.setBackgroundResource(R.drawable.no_normal_shape)
                                s_type1.setTextColor(Color.parseColor("#9D4B57"))
                            } else {
                                s_type1.text = "正常"
                                s_type1.setBackgroundResource(R.drawable.normal_shape)
                                s_type1.setTextColor(Color.parseColor("#009A78"))
                            }

                            // The chart gets the list after all text is set; if sleep_analyse is
                            // empty, it receives an empty list.
                            share_length.findViewById<SleepCartogramView>(R.id.quelityview)
                                .setValues(list)
                        }
                    }
                }
            }
        } else {
            HttpUtils().request(
                Url.baseUrl + "api/User/sleep_length",
                FormBody.Builder()
                    .add("token", "${Config.sharedpreference!!.getString("token", "")}")
                    .build()
            ) {
                Log.e("--info", JSON.toJSONString(it))
                val httpResult = JSON.parseObject(it, HttpResult::class.java)
                if (httpResult.status == 1) {
                    // Same success and "[]" checks as the quality branch.
                    if (!httpResult.data.contains("[]")) {
                        val sleepLength =
                            JSON.parseObject(
                                httpResult.data,
                                SleepLength::class.java
                            )
                        runOnUiThread {
                            // A null or empty value leaves the label blank instead of showing
                            // "null".
                            pjtime.text = if (sleepLength.sleep_length.isNullOrEmpty()) "" else {
                                sleepLength.sleep_length
                            }
                            shaped_hint.text =
                                if (sleepLength.sleepLengthRanking.isNullOrEmpty()) "" else {
                                    "您的睡眠已超过全国" + sleepLength.sleepLengthRanking + "的用户"
                                }
                            // The bar view is only filled when a light-sleep value exists.
                            // deep_sleep_length and wake_dream_length are then parsed without
                            // checks, so they must be numeric too.
                            if (!sleepLength.light_sleep_length.isNullOrEmpty()) {
                                // The order is deep, wake/dream, light; the total passed alongside
                                // is their sum, e.g. 120, 30 and 200 give 350.
                                val l = ArrayList<Int>()
                                l.add(sleepLength.deep_sleep_length.toInt())
                                l.add(sleepLength.wake_dream_length.toInt())
                                l.add(sleepLength.light_sleep_length.toInt())
                                shapedtimeview.setTime(
                                    l,
                                    sleepLength.light_sleep_length.toInt() + sleepLength.deep_sleep_length.toInt() +
                                            sleepLength.wake_dream_length.toInt()
                                )
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * A share-success callback that logs the platform as JSON.
     */
    internal object ShareDoneLogged : (PlatformType) -> Unit {
        override fun invoke(it: PlatformType) {
            Log.e("--", JSON.toJSONString(it))
        }
    }

    /**
     * A share-error callback that logs only the message; the platform and code are ignored.
     */
    internal object ShareErrorLogged : (PlatformType, Int, String?) -> Unit {
        override fun invoke(type: PlatformType, i: Int, s: String?) {
            Log.e("--", s.toString())
        }
    }

    /**
     * A share-cancel callback that does nothing.
     */
    internal object ShareCancelIgnored : (PlatformType) -> Unit {
        override fun invoke(it: PlatformType) {}
    }
}
