package com.dorromex.zhsm.my

import android.util.Log
import com.dorromex.zhsm.widget.WheelView2

class PerfectInformationActivityGetCityClosure1x1x1(private val activity: PerfectInformationActivity):WheelView2.OnWheelViewListener(){
    override fun onSelected(selectedIndex: Int, item: String?) {
        super.onSelected(selectedIndex, item)
        // Selecting the slot past the last loaded area loads the next page
        if(selectedIndex==activity.areaDialog!!.areas.size){
            activity.page++
            activity.getCity_2()
        }
        activity.city = item!!
        Log.e("--",activity.city)
    }
}
