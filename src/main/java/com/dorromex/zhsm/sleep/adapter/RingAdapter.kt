/*
 * Shows a list of Ring names and marks one selected row with its rings icon. lastIndex holds the
 * selected position; a tap first reports the ring's id and position to the listener, then moves
 * lastIndex and refreshes the whole list so the old marker hides and the new one shows.
 */
package com.dorromex.zhsm.sleep.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorromex.zhsm.R
import com.dorromex.zhsm.sleep.bean.Ring

class RingAdapter(var context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var list: ArrayList<Ring> = ArrayList()
    var itemClickListener: ItemClickListener? = null
    /**
     * Starts at 0, so the first row is marked before any tap; clear leaves it unchanged.
     */
    var lastIndex = 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RingHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.ring_list_item_layout, parent, false)
        return RingHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bean = list[position]
        // The cast holds because onCreateViewHolder only ever creates RingHolder.
        holder as RingHolder
        holder.title.setText(bean.name)
        if (lastIndex == position){
            holder.rings.visibility = View.VISIBLE
        }else{
            holder.rings.visibility = View.INVISIBLE
        }
            holder.itemView.setOnClickListener {
                // With lastIndex 0, tapping row 3 reports its id and 3, then the refresh hides row
                // 0's icon and shows row 3's; the listener must be set first because of !!.
                itemClickListener!!.click(bean.id, position)
                lastIndex = position
                notifyDataSetChanged()
            }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun add(ms: ArrayList<Ring>) {
        list.addAll(ms)
        notifyDataSetChanged()
    }

    fun clear() {
        list.clear()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface ItemClickListener {
        fun click(id: String, position: Int)
    }

    class RingHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title = view.findViewById<TextView>(R.id.title)
        var rings = view.findViewById<ImageView>(R.id.rings)
    }
}
