package com.dorromex.zhsm.vip

import android.util.Log
import android.widget.Toast
import com.dorromex.social.config.PlatformType

internal class VipChargeActivityXufeiClosure1x4(
    private val activity: VipChargeActivity
) : (PlatformType) -> Unit {
    override fun invoke(
        it: PlatformType
    ) {
        Log.e("--cancel", it.toString())
        activity.runOnUiThread {
            Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show()
        }
    }
}
