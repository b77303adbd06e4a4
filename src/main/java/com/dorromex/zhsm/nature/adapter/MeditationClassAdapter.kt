/*
 * Renders the numbered lessons of one topic and decides, for each row, whether to show a play
 * icon, a playing indicator, a share entry or an open-VIP button. The choice depends on login
 * state, the user's VIP and share flags from MyApp.instance.user_2, and each lesson's is_vip,
 * is_audition and playing fields. Taps on a row, its share entry or its VIP button go to
 * ItemClickListener, which must be set through setOnItemClickListener first. add fills the rows,
 * clear empties them, and each call redraws every row.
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

class MeditationClassAdapter(context:Context):RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    var context:Context
    var list=ArrayList<SingleClass>()
    init {
        this.context=context
    }
    var itemClickListener: ItemClickListener? = null

    interface ItemClickListener {
        /**
         * Receives the tapped position together with the adapter's own list object, so the
         * receiver sees later add and clear calls on it.
         */
        fun click(position: Int, classes: ArrayList<SingleClass>)
        fun ktvip()

        /**
         * Receives the id of the lesson at the tapped position, along with that position and the
         * list.
         */
        fun onshare(id: String, position: Int, classes: ArrayList<SingleClass>)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeditationClassHolder {
        var view=LayoutInflater.from(context).inflate(R.layout.meditation_class_item_layout,parent,false)
        return MeditationClassHolder(view)
    }

    class MeditationClassHolder(view:View):RecyclerView.ViewHolder(view){
        var cindex=view.findViewById<TextView>(R.id.cindex)
        var name=view.findViewById<TextView>(R.id.name)
        var time=view.findViewById<TextView>(R.id.time)
        var vipbtn=view.findViewById<ImageButton>(R.id.vipbtn)
        var share=view.findViewById<TextView>(R.id.share)
        var startPlay=view.findViewById<ImageView>(R.id.startplay)
        var playing=view.findViewById<ImageView>(R.id.isplay)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var sc=list.get(position)
        var holder1=holder as MeditationClassHolder
        // Pads one-digit numbers with a leading zero: position 0 shows "01", position 8 shows "09"
        // and position 9 shows "10".
        if(position<9){
            holder1.cindex.text = "0" + (position + 1)
        }else{
            holder1.cindex.text = "${position + 1}"
        }

        holder1.name.text=sc.name
        holder1.time.text=sc.course_time
        // Visibility is set explicitly in both directions below because a recycled holder keeps
        // whatever the previous row left.
        if(MyApp.instance.isLogin()){
            // For a logged-in VIP user, every lesson is playable, so only the play or playing
            // indicator is shown, chosen by sc.playing.
            if(MyApp.instance.user_2!!.isvip==1){
                //如果是vip
                holder1.vipbtn.visibility=View.GONE
                holder1.share.visibility=View.GONE
                if(sc.playing){
                    holder1.startPlay.visibility=View.GONE
                    holder1.playing.visibility=View.VISIBLE
                }else{
                    holder1.startPlay.visibility=View.VISIBLE
                    holder1.playing.visibility=View.GONE

                }
            }else{
                // For a non-VIP user, a VIP lesson falls into one of three cases, tried in order.
                // The first row plays freely if it is marked as an audition. Otherwise, the first
                // row shows the share entry if the user has shared. Any other VIP lesson shows the
                // open-VIP button when isvip is 0. The flags are text parsed as numbers, so "1"
                // and "1.0" both count as 1.
                if(sc.is_vip.toDouble().toInt()==1){
                    //VIP课程
                    if(sc.is_audition.toDouble().toInt()==1&&position==0){
                        //每个专题第一个课程是试听课程
                        holder1.share.visibility=View.GONE
                        holder1.vipbtn.visibility=View.GONE
                        if(sc.playing){
                            holder1.startPlay.visibility=View.GONE
                            holder1.playing.visibility=View.VISIBLE
                        }else{
                            holder1.startPlay.visibility=View.VISIBLE
                            holder1.playing.visibility=View.GONE

                        }
                    }else if(MyApp.instance.user_2.isshare.toDouble().toInt()==1&&position==0){
                        //分享过并在一个课程以内
                        holder1.share.visibility=View.VISIBLE
                        holder1.vipbtn.visibility=View.GONE
                        holder1.playing.visibility=View.GONE
                        holder1.startPlay.visibility=View.GONE
                    }else {

                        //其它情况，如果没有开通vip且没有分享，显示所有vip课程
                        if (MyApp.instance.user_2!!.isvip.toDouble().toInt() == 0) {
                            holder1.share.visibility = View.GONE
                            holder1.vipbtn.visibility = View.VISIBLE
                            holder1.playing.visibility = View.GONE
                            holder1.startPlay.visibility = View.GONE
                        } else {
                            //其它情况 vip课程
                            if (MyApp.instance.user_2!!.isvip == 1) {

                                holder1.share.visibility = View.GONE
                                holder1.vipbtn.visibility = View.GONE
                                holder1.playing.visibility = View.GONE
                                holder1.startPlay.visibility = View.VISIBLE
                            }
                        }
                    }
                }else{
                    //其它课程
                    holder1.share.visibility=View.GONE
                    holder1.vipbtn.visibility=View.GONE
                    if(sc.playing){
                        holder1.startPlay.visibility=View.GONE
                        holder1.playing.visibility=View.VISIBLE
                    }else{
                        holder1.startPlay.visibility=View.VISIBLE
                        holder1.playing.visibility=View.GONE
                    }
                }
            }
        }else{
            //未登录
            if(sc.is_vip.toDouble().toInt()==1){

                //VIP课程
                holder1.share.visibility=View.GONE
                holder1.vipbtn.visibility=View.VISIBLE
                holder1.playing.visibility=View.GONE
                holder1.startPlay.visibility=View.GONE
            }else{
                holder1.share.visibility=View.GONE
                holder1.vipbtn.visibility=View.GONE
                if(sc.playing){
                    holder1.startPlay.visibility=View.GONE
                    holder1.playing.visibility=View.VISIBLE
                }else{
                    holder1.startPlay.visibility=View.VISIBLE
                    holder1.playing.visibility=View.GONE
                }
            }
        }

      // These lambdas capture the position of this bind, so the index passed is the row's position
      // at binding time, together with the live list.
      holder1.itemView.setOnClickListener {
            itemClickListener!!.click(position, list)
        }
        holder1.share.setOnClickListener {
            itemClickListener!!.onshare(list.get(position).id, position, list)
        }
        holder1.vipbtn.setOnClickListener {
            itemClickListener!!.ktvip()
        }
    }
    /**
     * Appends without checking for duplicates and redraws all rows, so existing rows keep their
     * numbers and new rows continue the count.
     */
    fun add(ms: ArrayList<SingleClass>){
        list.addAll(ms)
        notifyDataSetChanged()
    }
    fun clear(){
        list.clear()
        notifyDataSetChanged()
    }
    fun setOnItemClickListener(itemClickListener: MeditationClassAdapter.ItemClickListener) {
        this.itemClickListener = itemClickListener
    }
}
