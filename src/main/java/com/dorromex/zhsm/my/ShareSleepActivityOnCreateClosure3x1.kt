package com.dorromex.zhsm.my

import android.util.Log

import com.alibaba.fastjson.JSON
import com.dorromex.social.config.PlatformType

internal object ShareSleepActivityOnCreateClosure3x1 : (PlatformType) -> Unit {
    override fun invoke(it: PlatformType) {
        Log.e("--", JSON.toJSONString(it))
    }
}
