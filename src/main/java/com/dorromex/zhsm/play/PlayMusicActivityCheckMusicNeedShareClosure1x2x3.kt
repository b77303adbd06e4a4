package com.dorromex.zhsm.play

import com.dorromex.social.config.PlatformType

internal object PlayMusicActivityCheckMusicNeedShareClosure1x2x3 : (PlatformType) -> kotlin.Unit {
        override fun invoke(it: PlatformType) {
        }
    }
