package com.dorromex.zhsm.sleep

import com.dorromex.zhsm.login.bean.MyInfo
import java.util.concurrent.atomic.AtomicReference

internal class SleepFragmentOnActivityCreatedOnChangedClosure7x1(
    private val fragment: SleepFragment,
    private val hour: AtomicReference<String?>,
    private val second: AtomicReference<String?>
) : (MyInfo) -> Unit {
    override fun invoke(it: MyInfo) {
        fragment.activity?.runOnUiThread {
            fragment.setAwaken(hour.get()!!, second.get()!!, it.awaken)
        }
    }

}
