package com.dorromex.zhsm.vip

import android.util.Log
import com.dorromex.social.config.PlatformType

internal object VipChargeActivityPayClosure1x2 : (PlatformType) -> Unit {
    override fun invoke(it: PlatformType) {
        Log.e("--", it.toString());
    }
}
