package com.dorromex.zhsm.sleep

import android.content.Intent
import com.dorromex.zhsm.nature.MeditaionSingleActivity
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.sleep.adapter.LockNatureMusicAdapter
import java.io.Serializable

class LockActivityGetSingleClassListClosure1x1(private val activity: LockActivity) : LockNatureMusicAdapter.ItemClickListener {
    override fun click(position: Int, audio: SingleClass) {
        activity.startActivity(Intent(activity, MeditaionSingleActivity::class.java)
            .putExtra("bean", audio as Serializable))
    }
}
