package com.dorromex.zhsm.sleep.adapter

import androidx.recyclerview.widget.RecyclerView

internal class AlarmAdapterOnBindViewHolderClosure6(private val holder: RecyclerView.ViewHolder) :
    (String) -> Unit {
    override fun invoke(it: String) {
        (holder as AlarmAdapter.AlarmHolder).timehint.text = "睡眠时间："+it
    }
}
