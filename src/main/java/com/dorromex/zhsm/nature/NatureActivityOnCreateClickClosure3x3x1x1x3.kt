package com.dorromex.zhsm.nature

import com.dorromex.social.config.PlatformType

internal object NatureActivityOnCreateClickClosure3x3x1x1x3 : Function1<PlatformType, Unit> {

    override fun invoke(it: PlatformType) {
    }
}
