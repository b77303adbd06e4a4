package com.dorromex.zhsm.sleep

import com.dorromex.zhsm.R
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.widget.WheelView

internal class SleepFragmentOnActivityCreatedClosure8x1(
    private val fragment: SleepFragment
) : (MyInfo) -> Unit {
    override fun invoke(it: MyInfo) {
        fragment.activity?.runOnUiThread {
            when (it.awaken.toDouble().toInt()) {
                0 -> fragment.ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).setSeletion(0)
                15 -> fragment.ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).setSeletion(1)
                30 -> fragment.ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).setSeletion(2)
                45 -> fragment.ringTimeDialog!!.findViewById<WheelView>(R.id.timelist).setSeletion(3)
            }
        }
    }

}
