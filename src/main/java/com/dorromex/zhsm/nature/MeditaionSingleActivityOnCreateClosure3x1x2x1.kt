package com.dorromex.zhsm.nature

import android.util.Log
import com.alibaba.fastjson.JSON
import com.dorromex.social.config.PlatformType

internal class MeditaionSingleActivityOnCreateClosure3x1x2x1(private val activity: MeditaionSingleActivity) : (PlatformType) -> Unit {
    override fun invoke(it: PlatformType) {
        Log.e("--", JSON.toJSONString(it))
        activity.saveshare(activity.singleClass!!.id!!.toDouble().toInt().toString(), "1", "1", 0)
    }
}
