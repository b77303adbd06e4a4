package com.dorromex.zhsm.sleep

import com.dorromex.zhsm.login.bean.MyInfo

internal class SleepFragmentOnActivityCreatedSetClosure4x2(
    private val fragment: SleepFragment,
    private val h: String,
    private val s: String
) : (MyInfo) -> Unit {
    override fun invoke(it: MyInfo) {
        fragment.activity?.runOnUiThread {
            fragment.setAwaken(h, s, it.awaken)
        }
    }
}
