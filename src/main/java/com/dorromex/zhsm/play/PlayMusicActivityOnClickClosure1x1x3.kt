package com.dorromex.zhsm.play

import com.dorromex.social.config.PlatformType

internal object PlayMusicActivityOnClickClosure1x1x3 : (PlatformType) -> kotlin.Unit {
        override fun invoke(it: PlatformType) {
        }
    }
