/*
 * Displays SingleClass items either as music tiles or as course rows, and the adapter-wide type
 * field decides which for every row at once. getItemViewType returns type, onCreateViewHolder
 * builds a MusicHolder for type 1 and a ClassHolder for any other value, and onBindViewHolder
 * fills whichever holder it receives. Binding loads the image with Glide and sets the VIP badge
 * and playing indicator. updateType switches the mode and refreshes all rows so holders of the new
 * kind are created. Taps hand the item's sound URL, name, the current type and the whole list to
 * the listener.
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dorromex.zhsm.R
import com.dorromex.zhsm.nature.bean.SingleClass

class MusicAdapter(var context: Context) :RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var list = java.util.ArrayList<SingleClass>()

    /**
     * 1 selects the music layout and any other value selects the course layout; change it through
     * updateType so that existing rows are rebuilt.
     */
    var type = 1
    var itemClickListener:ItemClickListener? = null
    interface ItemClickListener{
        fun click(musicurl:String,name:String,singleClass:SingleClass,type:Int,list: ArrayList<SingleClass>,position:Int)
    }


    class MusicHolder(view: View):RecyclerView.ViewHolder(view){

        var img = view.findViewById<ImageView>(R.id.img)
        var name= view.findViewById<TextView>(R.id.name)
        var vip = view.findViewById<ImageView>(R.id.vip)
        var playimg = view.findViewById<ImageView>(R.id.playimg)
    }
    class ClassHolder(view: View):RecyclerView.ViewHolder(view){

        var img = view.findViewById<ImageView>(R.id.img)
        var name= view.findViewById<TextView>(R.id.name)
        var viewnum = view.findViewById<TextView>(R.id.viewnum)
        var time = view.findViewById<TextView>(R.id.time)
        var vip = view.findViewById<ImageView>(R.id.vip)
        var playimg = view.findViewById<ImageView>(R.id.playimg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.nature_item_layout,parent,false)
        val view1 = LayoutInflater.from(context).inflate(R.layout.class_list_item_view,parent,false)
        // Both layouts are inflated on each call, and only the one matching type is returned; type
        // is read directly, and it equals viewType because getItemViewType returns it.
        if (type == 1){
            return MusicHolder(view)
        }
        return  ClassHolder(view1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val bean = list[position]

        Log.e("--imge",bean.image)

        //音乐
        if (holder is  MusicHolder){

            // Rounded corners with a 34 pixel radius are applied as a bitmap transform, and
            // dontAnimate skips Glide's transition, so recycled rows swap images without a fade.
            Glide.with(context).load(bean.image).dontAnimate().apply(RequestOptions.bitmapTransform(RoundedCorners(34))).into(holder.img)
            holder.name.text = bean.name

            holder.itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View?) {
                    // Requires setOnItemClickListener to have been called, since the listener is
                    // dereferenced with !!; type is read when the tap happens, not when the row
                    // was bound.
                    itemClickListener!!.click(bean.sound_url,bean.name,bean,type,list,position)

                }

            })
            if (bean.is_vip.toDouble().toInt() == 1){
                holder.vip.visibility = View.VISIBLE
            }else{
                holder.vip.visibility = View.GONE

            }
            // INVISIBLE rather than GONE keeps the indicator's space, so the row's layout does not
            // shift when the playing state changes.
            holder.playimg.visibility = if (bean.playing) View.VISIBLE else View.INVISIBLE
        }
        //课程
        if (holder is  ClassHolder){

            Glide.with(context).load(bean.image).dontAnimate().apply(RequestOptions.bitmapTransform(RoundedCorners(34))).into(holder.img)
            holder.name.text = bean.name
            holder.viewnum.text = bean.views
            holder.time.text = bean.course_time
            if (bean.is_vip.toDouble().toInt() == 1){
                holder.vip.visibility = View.VISIBLE
            }else{
                holder.vip.visibility = View.GONE

            }
            holder.playimg.visibility = if (bean.playing) View.VISIBLE else View.INVISIBLE

            holder.itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View?) {
                    itemClickListener!!.click(bean.sound_url,bean.name,bean,type,list,position)

                }

            })
        }


    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        return type
    }

    fun add(ms: ArrayList<SingleClass>){
        list.addAll(ms)
        notifyDataSetChanged()
    }

    /**
     * notifyDataSetChanged rebinds every row; because getItemViewType now returns the new type,
     * RecyclerView creates holders of the matching class instead of reusing the old ones.
     */
    fun updateType(type:Int){
        this.type = type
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
