package com.dorromex.zhsm.vip.adpter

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

/**
 * Shows each SingleClass in the list as a row with a rounded image and a name, and passes row taps
 * to the listener by position.
 */
class VIPHelpSleepAdapter(var context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the items on screen; add and clear change it and then tell the view to redraw.
     */
    var list = ArrayList<SingleClass>()
    var itemClickListener: ItemClickListener? = null;
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MusicHolder {
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.vip_help_sleep_layout, parent, false)
        return MusicHolder(view);
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val sc = list[position]
        (holder as MusicHolder).apply {
            // Glide loads the image asynchronously and rounds its corners with a radius of 20
            // pixels.
            Glide.with(context).load(sc.image).apply(RequestOptions.bitmapTransform(RoundedCorners(20))).into(img);
            name.text = sc.name;
            itemView.setOnClickListener {
                // Sends the row's position, so the listener reads the item from list itself.
                itemClickListener!!.click(position);
            }
            // The play icon is hidden in every row but, unlike GONE, keeps its space in the
            // layout.
            play.visibility = View.INVISIBLE
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Appends to the current items rather than replacing them, so call clear first to show a new
     * set.
     */
    fun add(ms: ArrayList<SingleClass>) {
        list.addAll(ms)
        notifyDataSetChanged()
    }

    class MusicHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is found once per holder and reused whenever the row is bound again.
         */
        var img = view.findViewById<ImageView>(R.id.img);
        var name = view.findViewById<TextView>(R.id.name);
        var play = view.findViewById<ImageView>(R.id.play)
    }

    interface ItemClickListener {
        fun click(pos: Int)
    }

    fun clear() {
        list.clear()
        notifyDataSetChanged()
    }

    /**
     * Set this before any row is tapped.
     */
    fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }
}
