/*
 * Shows a list of SingleClass entries as rows with an image loaded by Glide, a name, a course
 * count, a course time and a VIP badge, and reports taps through ItemClickListener. Callers fill
 * the rows with add and empty them with clear, and each call redraws every row. A listener must be
 * set with setOnItemClickListener before any row is tapped.
 */
package com.dorromex.zhsm.nature.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorromex.zhsm.R
import com.dorromex.zhsm.nature.bean.SingleClass

class ClassAdapter(context:Context):RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    var context:Context
    /**
     * Backing rows for the adapter; add appends to this list and clear empties it, so getItemCount
     * and onBindViewHolder always read its current contents.
     */
    var list=ArrayList<SingleClass>()
    init {
        this.context=context
    }
    var itemClickListener: ItemClickListener? = null

    interface ItemClickListener {
        /**
         * Receives the id of the tapped entry, not its position in the list.
         */
        fun click(pid:String)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClassHolder {
        var view=LayoutInflater.from(context).inflate(R.layout.class_item_layout,parent,false)
        return ClassHolder(view)
    }

    class ClassHolder(view:View):RecyclerView.ViewHolder(view){
        var img=view.findViewById<ImageView>(R.id.img)
        var name=view.findViewById<TextView>(R.id.name)
        var classnum=view.findViewById<TextView>(R.id.classnum)
        var classtime=view.findViewById<TextView>(R.id.classtime)
        var vip=view.findViewById<ImageView>(R.id.vip)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var bean=list.get(position)
        var holder1=holder as ClassHolder
        Glide.with(context)
            .load(bean.image)
          .dontAnimate()
            .into(holder1.img)
        val layoutparams=holder1.img.layoutParams
        var wwidth = context.getResources().getDisplayMetrics().widthPixels
        var height=context.getResources().getDisplayMetrics().heightPixels
        holder1.name.text=bean.name
        holder1.classnum.text=bean.course_num
        holder1.classtime.text=bean.course_time
        Log.e("--isvip",bean.is_vip)
        // is_vip is text parsed as a number and then truncated, so "1.0" or "2" show the badge
        // while "0" or "0.9" hide it. Both branches set visibility because a recycled holder keeps
        // the state of the row it last showed.
        if(bean.is_vip.toDouble().toInt()==0){
            holder1.vip.visibility=View.GONE
        }else{
            holder1.vip.visibility=View.VISIBLE
        }


        // The lambda captures bean, so the id sent is the one bound to this holder at its last
        // bind.
        holder1.itemView.setOnClickListener {
            itemClickListener!!.click(bean.id)

        }
    }
    /**
     * Appends without removing duplicates and redraws all rows, not just the new range.
     */
    fun add(ms: ArrayList<SingleClass>){
        list.addAll(ms)
        notifyDataSetChanged()
    }
    fun clear(){
        list.clear()
        notifyDataSetChanged()
    }
    fun setOnItemClickListener(itemClickListener: ClassAdapter.ItemClickListener) {
        this.itemClickListener = itemClickListener
    }
}
