package com.dorromex.zhsm.utils

import com.dorromex.zhsm.base.Config
import rxhttp.RxHttp

object InitHelpler {
    fun init() {
        // global param: the token, read from prefs at request time
        RxHttp.setOnParamAssembly {
            it.add("token", Config.sharedpreference?.getString("token", "") ?: "")
        }
    }
}
