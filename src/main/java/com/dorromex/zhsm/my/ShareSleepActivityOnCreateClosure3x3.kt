package com.dorromex.zhsm.my

import com.dorromex.social.config.PlatformType

internal object ShareSleepActivityOnCreateClosure3x3 : (PlatformType) -> Unit {
    override fun invoke(it: PlatformType) {}
}
