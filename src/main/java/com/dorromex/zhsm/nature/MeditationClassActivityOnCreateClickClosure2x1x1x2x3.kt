package com.dorromex.zhsm.nature

import com.dorromex.social.config.PlatformType

internal object MeditationClassActivityOnCreateClickClosure2x1x1x2x3 : (PlatformType) -> Unit {
    override fun invoke(p1: PlatformType) {
    }
}
