package com.dorromex.zhsm.nature

import com.dorromex.social.config.PlatformType

internal object MeditationClassActivityOnCreateOnshareClosure2x1x1x1x1x3 : (PlatformType) -> Unit {
    override fun invoke(p1: PlatformType) {
    }
}
