package com.dorromex.zhsm.my

import android.util.Log

import com.dorromex.social.config.PlatformType

internal object ShareSleepActivityOnCreateClosure3x2 : (PlatformType, Int, String?) -> Unit {
    override fun invoke(type: PlatformType, i: Int, s: String?) {
        Log.e("--", s.toString())
    }
}
