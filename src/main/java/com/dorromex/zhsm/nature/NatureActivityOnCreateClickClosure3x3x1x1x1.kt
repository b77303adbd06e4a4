package com.dorromex.zhsm.nature

import android.util.Log

import com.alibaba.fastjson.JSON
import com.dorromex.social.config.PlatformType
import com.dorromex.zhsm.nature.bean.SingleClass

internal class NatureActivityOnCreateClickClosure3x3x1x1x1(private val singleClass: SingleClass, private val activity: NatureActivity, val position: Int) : Function1<PlatformType, Unit> {

    override fun invoke(it: PlatformType) {
        Log.e("--", JSON.toJSONString(it) + " " + singleClass.id)
        if (activity.issingle) {
            activity.saveshare(singleClass.id.toDouble().toInt().toString(), "1", "1", position)
        }
    }
}
