package com.dorromex.zhsm.sleep

import android.content.Intent
import android.os.Bundle
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.dialog.KaiTongVipDialog
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.play.PlayMusicActivity
import com.dorromex.zhsm.sleep.adapter.LockNatureMusicAdapter
import com.dorromex.zhsm.vip.VipChargeActivity
import java.io.Serializable

class LockActivityGetNatureListClosure1x1(private val activity: LockActivity) : LockNatureMusicAdapter.ItemClickListener {
    override fun click(position: Int, audio: SingleClass) {
        val bundle = Bundle()
        if (audio.is_audition.toDouble().toInt() == 1 || audio.is_vip.toDouble().toInt() != 1 || (MyApp.instance.isLogin() && MyApp.instance.user_2.isvip == 1)) {
            bundle.putInt("type", 1)
            bundle.putBoolean("fromNature", true)
            bundle.putInt("position", position)
            bundle.putSerializable("bean", activity.natureDialog!!.lockNatureMusicAdapter!!.list as Serializable)
            activity.startActivity(
                Intent(activity, PlayMusicActivity::class.java)
                    .putExtras(bundle)
            )
            return
        } else {
            if (!MyApp.instance.isLogin()) {
                // Not logged in: only non-VIP tracks can be played
                if (audio.is_vip.toDouble().toInt() != 1) {
                    bundle.putInt("type", 1)
                    bundle.putBoolean("fromNature", true)
                    bundle.putInt("position", position)
                    bundle.putSerializable(
                        "bean",
                        activity.natureDialog!!.lockNatureMusicAdapter!!.list as Serializable
                    )
                    activity.startActivity(
                        Intent(activity, PlayMusicActivity::class.java)
                            .putExtras(bundle)
                    )
                    return
                } else {
                    return
                }
            }
            if ((MyApp.instance.user_2.isshare.toDouble().toInt() == 1) && (MyApp.instance.user_2.isvip.toInt() == 0)) {
                if (audio.is_vip.toDouble().toInt() == 1) {
                    val kaiTongVipDialog = KaiTongVipDialog(activity)
                    kaiTongVipDialog.show()
                    kaiTongVipDialog.setAgreeClick {
                        kaiTongVipDialog.dismiss()
                    }
                    kaiTongVipDialog.setNoAgreeClick {
                        activity.startActivity(Intent(activity, VipChargeActivity::class.java))
                        kaiTongVipDialog.dismiss()
                    }
                    return
                }

            }
            activity.startActivity(Intent(activity, VipChargeActivity::class.java))
        }
    }
}
