package com.dorromex.zhsm.nature

import android.util.Log
import com.dorromex.social.config.PlatformType

internal object MeditationClassActivityOnCreateOnshareClosure2x1x1x1x1x2 : (PlatformType, Int, String?) -> Unit {
    override fun invoke(p1: PlatformType, p2: Int, p3: String?) {
        Log.e("--", p3.toString())
    }
}
