package com.dorromex.zhsm.nature

import android.util.Log
import com.alibaba.fastjson.JSON
import com.dorromex.social.config.PlatformType
import com.dorromex.zhsm.nature.bean.SingleClass

internal class MeditaionSingleActivityOnCreateClickClosure2x1x2x1(private val activity: MeditaionSingleActivity,
                                         private val singleClass: SingleClass, val position: Int) : (PlatformType) -> Unit {
    override fun invoke(it: PlatformType) {
        Log.e("--", JSON.toJSONString(it))
        activity.saveshare(singleClass.id!!.toDouble().toInt().toString(), "1", "1", position)
    }
}
