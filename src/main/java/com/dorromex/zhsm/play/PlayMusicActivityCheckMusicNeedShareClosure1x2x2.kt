package com.dorromex.zhsm.play

import android.util.Log
import com.dorromex.social.config.PlatformType

internal object PlayMusicActivityCheckMusicNeedShareClosure1x2x2 : (PlatformType, kotlin.Int, kotlin.String) -> kotlin.Unit {
        override fun invoke(type: PlatformType, index: Int, message: String) {
            Log.e("--", message)
        }
    }
