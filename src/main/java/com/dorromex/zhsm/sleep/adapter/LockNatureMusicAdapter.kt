/*
 * Shows a list of SingleClass items in one of two row styles chosen by the mutable type field: 1
 * gives a circular-image row with a playing cover, any other value gives a rounded card with view
 * count and course time. Callers fill the list with add and clear, switch style with updateType,
 * and get taps through the listener set by setOnItemClickListener. getItemViewType and
 * onCreateViewHolder both read type, so the holder class always matches the branch taken in
 * onBindViewHolder.
 */
package com.dorromex.zhsm.sleep.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dorromex.zhsm.R
import com.dorromex.zhsm.nature.bean.SingleClass

class LockNatureMusicAdapter(var context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var list: ArrayList<SingleClass> = ArrayList()
    /**
     * 1 selects LockNatureHolder rows; every other value selects ClassHolder rows.
     */
    var type=1
    var itemClickListener: ItemClickListener? = null
    /**
     * Both layouts are inflated on each call and the one matching type is wrapped; viewType is not
     * read because it always equals type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.lock_nature_list_item_layout, parent, false)
        val view1 = LayoutInflater.from(context)
            .inflate(R.layout.class_list_item_view, parent, false)
        if (type==1) {
            return LockNatureHolder(view)
        }else{
            return ClassHolder(view1)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LockNatureHolder){
            val bean = list[position]
            Glide.with(context).load(bean.image).apply(RequestOptions.circleCropTransform()).into(holder.img)
            holder.name.setText(bean.name)
            if (bean.playing){
                holder.cover.visibility = View.VISIBLE
            }else{
                holder.cover.visibility = View.GONE
            }
            // Converting through Double lets a value such as 1.0 count as VIP, while 0.5 truncates
            // to 0 and hides the badge; INVISIBLE keeps the badge's space in this layout.
            if (bean.is_vip.toDouble().toInt()==1){
                holder.vip.visibility = View.VISIBLE
            }else{
                holder.vip.visibility = View.INVISIBLE
            }
            // The listener is dereferenced with !!, so setOnItemClickListener must be called
            // before any row is tapped.
            holder.itemView.setOnClickListener {
                itemClickListener!!.click(position, bean)
            }
        }
        if (holder is ClassHolder){
            val bean = list[position]
            Glide.with(context).load(bean.image).apply( RequestOptions.bitmapTransform(
               RoundedCorners(20))).into(holder.img)
            holder.name.setText(bean.name)
            holder.viewnum.setText(bean.views)
            holder.time.setText(bean.course_time)
            if (bean.playing){
                holder.playimg.visibility = View.VISIBLE
            }else{
                holder.playimg.visibility = View.GONE
            }
            if (bean.is_vip.toDouble().toInt()==1){
                holder.vip.visibility = View.VISIBLE
            }else{
                // Unlike the other layout, a non-VIP card collapses the badge with GONE.
                holder.vip.visibility = View.GONE
            }
           holder.itemView.setOnClickListener {
                itemClickListener!!.click(position, bean)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Reporting the shared type means that after updateType, holders of the old view type are not
     * reused for the new style, so fresh ones are created.
     */
    override fun getItemViewType(position: Int): Int {
        return type
    }

    fun add(ms: ArrayList<SingleClass>) {
        list.addAll(ms)
        notifyDataSetChanged()
    }

    fun clear() {
        list.clear()
        notifyDataSetChanged()
    }

    /**
     * Changes the style for the whole list; the full refresh rebinds every visible row.
     */
    fun updateType(t:Int){
        type=t
        notifyDataSetChanged()
    }
    fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface ItemClickListener {
        fun click(position: Int, audio: SingleClass)
    }

    class LockNatureHolder(view: View) : RecyclerView.ViewHolder(view) {
        var img = view.findViewById<ImageView>(R.id.img)
        var name = view.findViewById<TextView>(R.id.title)
        var cover = view.findViewById<ImageView>(R.id.cover)
        var vip = view.findViewById<ImageView>(R.id.vip)
    }
    class ClassHolder(view: View) : RecyclerView.ViewHolder(view) {
        var img = view.findViewById<ImageView>(R.id.img)
        var name = view.findViewById<TextView>(R.id.title)
        var viewnum = view.findViewById<TextView>(R.id.viewnum)
        var time = view.findViewById<TextView>(R.id.time)
        var vip = view.findViewById<ImageView>(R.id.vip)
        var playimg = view.findViewById<ImageView>(R.id.playimg)
    }
}
