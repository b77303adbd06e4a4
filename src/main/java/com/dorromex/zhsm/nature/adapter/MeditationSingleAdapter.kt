/*
 * Binds SingleClass items to rows of single_class_item_layout in a RecyclerView. For each item it
 * chooses which of the play button, playing indicator and VIP badge to show, based on the item's
 * audition and VIP flags, its playing state and the current user's membership. The adapter owns
 * its list: add appends to it and clear empties it, and each is followed by a full refresh. Taps
 * on a row or on its play button go to the listener set through setOnItemClickListener, which must
 * be set before any tap.
 */
package com.dorromex.zhsm.nature.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorromex.zhsm.MyApp
import com.dorromex.zhsm.R
import com.dorromex.zhsm.nature.bean.SingleClass

class MeditationSingleAdapter(var context: Context):RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing data for every row; getItemCount and onBindViewHolder read it directly, so changing
     * it outside add or clear needs a notify call afterward to keep the RecyclerView consistent.
     */
    var list = java.util.ArrayList<SingleClass>()
    var itemClickListener:ItemClickListener? = null

    class MeditationSingleHolder(view: View):RecyclerView.ViewHolder(view){

        var name= view.findViewById<TextView>(R.id.name)
        var time = view.findViewById<TextView>(R.id.time)

        var play = view.findViewById<ImageButton>(R.id.play)

        var vipimg = view.findViewById<ImageView>(R.id.vipimg)

        var playingImg = view.findViewById<ImageView>(R.id.playing)

    }

    interface ItemClickListener{
        fun click(singleClass: SingleClass,isvip:Int,list: ArrayList<SingleClass>,position: Int)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeditationSingleHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.single_class_item_layout,parent,false)

        return MeditationSingleHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val bean = list[position]
        holder as MeditationSingleHolder

        holder.name.text = bean.name
        holder.time.text = bean.course_time
        if(bean.is_audition.toDouble().toInt() == 1){
            holder.vipimg.visibility  = View.GONE
            holder.play.visibility = if (bean.playing) View.GONE else View.VISIBLE
            holder.playingImg.visibility = if (bean.playing) View.VISIBLE else View.GONE
        }else{
            // 会员课程且用户不是会员时，隐藏播放相关图标
            if (bean.is_vip.toDouble().toInt() == 1 && MyApp.instance.user_2.isvip.toInt() == 0){
                holder.vipimg.visibility = View.GONE
                holder.play.visibility = View.GONE
                holder.playingImg.visibility =  View.GONE
            }else{
                holder.vipimg.visibility = View.GONE
                holder.play.visibility = if (bean.playing) View.GONE else View.VISIBLE
                holder.playingImg.visibility = if (bean.playing) View.VISIBLE else View.GONE
            }
        }


        // The listener is dereferenced with !!, so a tap before setOnItemClickListener throws. The
        // item is re-read from list at the bound position and passed along with its VIP flag as an
        // Int, the whole list and the position.
        holder.itemView.setOnClickListener { itemClickListener!!.click(list[position],bean.is_vip.toDouble().toInt(),list,position) }
        holder.play.setOnClickListener { itemClickListener!!.click(list[position],bean.is_vip.toDouble().toInt(),list,position) }

    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun add(ms: ArrayList<SingleClass>){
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
