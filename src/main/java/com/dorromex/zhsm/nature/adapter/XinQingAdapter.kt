/*
 * Shows XinQing items as image-and-title rows with one row selected at a time. A tap stores that
 * row's position, redraws every row so only the selected one is fully opaque, and then passes the
 * position to the registered ItemClickListener.
 */
package com.dorromex.zhsm.nature.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorromex.zhsm.R
import com.dorromex.zhsm.nature.bean.XinQing

class XinQingAdapter(var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var list = arrayListOf<XinQing>()
    var itemClickListener: ItemClickListener? = null
    /**
     * Position of the selected row. The value -1 matches no row, so every row starts dimmed. clear
     * and add keep this value.
     */
    var lastindex = -1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): XinQingHolder {
        return XinQingHolder(
            LayoutInflater.from(context).inflate(R.layout.xinqing_item_layout, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var m = list[position]
        val viewHolder = holder as XinQingHolder
        // img holds a resource id, and Glide loads it into the row's image view.
        Glide.with(context).load(m.img).into(viewHolder.img)
        viewHolder.title.text = m.title
        // The selected item is shown fully opaque, the others dimmed
        if (lastindex == position) {
            viewHolder.img.alpha = 1f
        } else {
            viewHolder.img.alpha = 0.5f
        }
        // The click listener is set again on each bind, so it reports the position this holder was
        // last bound to.
        holder.itemView.setOnClickListener {
            lastindex = position
            // A full refresh is needed so the row selected before this tap is rebound at alpha
            // 0.5.
            notifyDataSetChanged()
            // A listener must be set before the first tap, because a null listener throws here.
            itemClickListener!!.click(position)
        }
    }

    /**
     * Appends to the existing items rather than replacing them, so call clear first to reload the
     * list.
     */
    fun add(ms: ArrayList<XinQing>) {
        list.addAll(ms)
        notifyDataSetChanged()
    }

    fun clear() {
        list.clear()
        notifyDataSetChanged()
    }

    class XinQingHolder(view: View) : RecyclerView.ViewHolder(view) {
        var img: ImageView
        var title: TextView

        init {
            img = view.findViewById(R.id.img)
            title = view.findViewById(R.id.title)
        }
    }

    interface ItemClickListener {
        fun click(position: Int)
    }

    fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }
}
