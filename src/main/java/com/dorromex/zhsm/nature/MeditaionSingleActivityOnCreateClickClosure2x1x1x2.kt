package com.dorromex.zhsm.nature

import android.util.Log
import com.dorromex.social.config.PlatformType

internal object MeditaionSingleActivityOnCreateClickClosure2x1x1x2 : (PlatformType, Int, String?) -> Unit {
    override fun invoke(type: PlatformType, i: Int, s: String?) {
        Log.e("--", s.toString())
    }
}
