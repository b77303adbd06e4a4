package com.dorromex.zhsm.play

import android.os.Handler
import android.util.Log
import com.alibaba.fastjson.JSON
import com.dorromex.social.config.PlatformType

internal class PlayMusicActivityCheckMusicNeedShareClosure3x1x1x1(private val activity: PlayMusicActivity) : (PlatformType) -> kotlin.Unit {
        override fun invoke(it: PlatformType) {
            Log.e("--", JSON.toJSONString(it))
            val handler = Handler()
            handler.postDelayed({
                activity.saveshare(
                    activity.controller!!.currentMusic.id.toDouble().toInt().toString(),
                    activity.classtype.toString(),
                    "1")
            }, 50)
        }
    }
