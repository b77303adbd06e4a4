/*
 * Shows a list of strings, one per row, each in the title TextView of picker_item_layout. The
 * adapter keeps its own list: add appends to it and clear empties it, and each is followed by a
 * full refresh. A click listener can be stored through setOnItemClickListener.
 */
package com.dorromex.zhsm.nature.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorromex.zhsm.R

class PickerAdapter(var context: Context):RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var list = java.util.ArrayList<String>()
    var itemClickListener:ItemClickListener? = null

    class PickerHolder(view: View):RecyclerView.ViewHolder(view){

        var title= view.findViewById<TextView>(R.id.title)

    }

    interface ItemClickListener{
        fun click()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickerHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.picker_item_layout,parent,false)

        return PickerHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Each string is bound as it is; the position stays within list as long as list is changed
        // only through add or clear, which notify the RecyclerView of the new size.
        val bean = list[position]
        holder as PickerHolder

        holder.title.text = bean

    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun add(ms: ArrayList<String>){
        list.addAll(ms)
        notifyDataSetChanged()
    }

    fun clear(){
        list.clear()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(itemClickListener: ItemClickListener){
        this.itemClickListener = itemClickListener
    }
}
