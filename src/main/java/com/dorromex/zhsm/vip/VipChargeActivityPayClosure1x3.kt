package com.dorromex.zhsm.vip

import android.util.Log
import android.widget.Toast
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorromex.social.config.PlatformType

internal class VipChargeActivityPayClosure1x3(
    private val activity: VipChargeActivity
) : (PlatformType, Int, String?) -> Unit {
    override fun invoke(
        platformType: PlatformType,
        i: Int,
        s: String?
    ) {
        Log.e("--err", s.toString());
        activity.runOnUiThread {
            Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();

        }
        activity.refresh()
        LiveEventBus.get<Boolean>("refreshinfo")
            .post(true)
    }
}
