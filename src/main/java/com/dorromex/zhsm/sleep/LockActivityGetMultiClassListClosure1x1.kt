package com.dorromex.zhsm.sleep

import android.content.Intent
import com.dorromex.zhsm.nature.MeditationClassActivity
import com.dorromex.zhsm.nature.adapter.ClassAdapter

class LockActivityGetMultiClassListClosure1x1(private val activity: LockActivity) : ClassAdapter.ItemClickListener {
    override fun click(pid: String) {
        activity.startActivity(Intent(activity, MeditationClassActivity::class.java).putExtra("pid", pid))
    }
}
