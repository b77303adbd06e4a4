package com.dorromex.zhsm.nature

import android.view.View
import android.widget.TextView
import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.login.bean.MyInfo
import com.dorromex.zhsm.nature.bean.SingleClass
import java.util.concurrent.atomic.AtomicReference

internal class MeditationClassActivityGetClassInfoClosure1x1x1(private val activity: MeditationClassActivity, private val audioList: AtomicReference<ArrayList<SingleClass>?>) : (MyInfo) -> Unit {
    override fun invoke(p1: MyInfo) {
        activity.runOnUiThread {
            val ktvip = activity.findViewById<TextView>(R.id.ktvip)
            if (p1.isvip == 1 && MyApp.myApp!!.isLogin()) {
                if (audioList.get()!!.size > 0)
                    ktvip.visibility = View.VISIBLE
                else ktvip.visibility = View.GONE
                ktvip.setBackgroundResource(R.drawable.kaitong_rectangle_green_shape)
                ktvip.text = "开始第一节"
            } else {
                if (activity.classInfo!!.course.is_vip.toDouble().toInt() == 0) {
                    ktvip.visibility = View.VISIBLE
                    ktvip.setBackgroundResource(R.drawable.kaitong_rectangle_green_shape)
                    ktvip.text = "开始第一节"
                } else {
                    ktvip.visibility = View.VISIBLE
                    if (ktvip.text == "成为VIP听正式版"){
                    }
                }
            }
        }
    }
}
