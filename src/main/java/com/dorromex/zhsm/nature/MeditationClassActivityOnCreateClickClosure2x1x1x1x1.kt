package com.dorromex.zhsm.nature

import android.util.Log
import com.alibaba.fastjson.JSON
import com.dorromex.social.config.PlatformType
import com.dorromex.zhsm.nature.bean.SingleClass

internal class MeditationClassActivityOnCreateClickClosure2x1x1x1x1(private val classes: ArrayList<SingleClass>, private val position: Int, private val activity: MeditationClassActivity) : (PlatformType) -> Unit {
    override fun invoke(p1: PlatformType) {
        Log.e("--", JSON.toJSONString(p1) + " " + classes[position].id)
        activity.saveshare(classes[position].id.toDouble().toInt().toString(), "2", "1", position)
    }
}
