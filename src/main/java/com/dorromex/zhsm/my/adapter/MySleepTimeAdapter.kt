/*
 * Shows one row per Analyse entry in a RecyclerView, inflating each row from
 * sleep_times_time_list_item and filling it with that entry's period_time as text. Row count and
 * binding both read list, so they agree as long as list is not changed without notifying the
 * adapter. setLinearLayout is a separate helper that resizes a LinearLayout through its current
 * layout params.
 */
package com.dorromex.zhsm.my.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.dorromex.zhsm.R
import com.dorromex.zhsm.login.bean.MyInfo

import java.util.ArrayList

class MySleepTimeAdapter(var context: Context, ts: ArrayList<MyInfo.Analyse>, var total: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var list: ArrayList<MyInfo.Analyse> = ts

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.sleep_times_time_list_item, parent, false)
        return SleepTimeHolder(view)
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates SleepTimeHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        //时间段时间
        val bean = list[position]

        (holder as SleepTimeHolder).t.text=bean.period_time.toString()
    }

    override fun getItemCount(): Int {
        return list.size
    }
    class SleepTimeHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llbox = view.findViewById<LinearLayout>(R.id.llbox)
        var t = view.findViewById<android.widget.TextView>(R.id.view)
    }

    /**
     * Assigning the params back is what makes the view request a new layout with the changed size.
     */
    fun setLinearLayout(linearLayout: LinearLayout, width: Int, height: Int) {
        val params = linearLayout.layoutParams
        params.width = width//设置的宽
        params.height = height//设置的高
        linearLayout.layoutParams = params

    }
}
