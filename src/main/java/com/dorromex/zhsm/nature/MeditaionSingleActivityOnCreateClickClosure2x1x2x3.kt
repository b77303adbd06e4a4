package com.dorromex.zhsm.nature

import com.dorromex.social.config.PlatformType

internal object MeditaionSingleActivityOnCreateClickClosure2x1x2x3 : (PlatformType) -> Unit {
    override fun invoke(it: PlatformType) {}
}
