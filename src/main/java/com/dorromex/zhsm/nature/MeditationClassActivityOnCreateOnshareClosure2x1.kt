package com.dorromex.zhsm.nature

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.dorromex.social.Social
import com.dorromex.social.config.PlatformType
import com.dorromex.zhsm.R
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.utils.Url
import com.dorromex.zhsm.vip.VipChargeActivity

import java.util.ArrayList

internal class MeditationClassActivityOnCreateOnshareClosure2x1(private val activity: MeditationClassActivity, private val id: String, private val classes: ArrayList<SingleClass>, private val position: Int) : Function1<MyInfo, Unit> {

    override fun invoke(it: MyInfo) {
        if (it.isvip.toInt() == 1) {
            activity.saveShare(id)
        } else {
            // Non-VIP users are offered the VIP dialog before sharing
            activity.runOnUiThread {
                activity.kaiTongVipDialog!!.show()
                activity.kaiTongVipDialog!!.setAgreeClick(
                        View.OnClickListener {
                            activity.kaiTongVipDialog!!.dismiss()
                            activity.shareDialog!!.show()

                            activity.shareDialog!!.findViewById<Button>(R.id.toweixin).setOnClickListener {
                                Social.share(activity, PlatformType.WEIXIN,
                                        BitmapFactory.decodeResource(activity.resources, R.mipmap.logo11),
                                        "发现一个治愈系的声音，和我一起来听~", Url.baseUrl + "index/index/share", null, null,
                                        null, null,
                                        null, null, null,
                                        "助你安然入睡~", null, null
                                        , MeditationClassActivityOnCreateOnshareClosure2x1x1x1x1x1(classes, position, activity)
                                        , MeditationClassActivityOnCreateOnshareClosure2x1x1x1x1x2
                                        , MeditationClassActivityOnCreateOnshareClosure2x1x1x1x1x3)
                                activity.shareDialog!!.dismiss()
                            }

                            activity.shareDialog!!.findViewById<Button>(R.id.tocircle).setOnClickListener {
                                Social.share(activity, PlatformType.WEIXIN_CIRCLE,
                                        BitmapFactory.decodeResource(activity.resources, R.mipmap.logo11),
                                        "发现一个治愈系的声音，和我一起来听~", Url.baseUrl + "index/index/share", null, null,
                                        null, null,
                                        null, null, null,
                                        "助你安然入睡~", null, null
                                        , MeditationClassActivityOnCreateOnshareClosure2x1x1x1x2x1(activity, classes, position)
                                        , MeditationClassActivityOnCreateOnshareClosure2x1x1x1x2x2
                                        , MeditationClassActivityOnCreateOnshareClosure2x1x1x1x2x3)
                                activity.shareDialog!!.dismiss()
                            }

                            activity.shareDialog!!.findViewById<TextView>(R.id.share_cancel).setOnClickListener {
                                activity.shareDialog!!.dismiss()
                            }
                        }
                )

                activity.kaiTongVipDialog!!.setNoAgreeClick(
                        View.OnClickListener {
                            activity.startActivity(Intent(activity, VipChargeActivity::class.java))
                            activity.kaiTongVipDialog!!.dismiss()
                        }
                )

            }
        }
    }
}
