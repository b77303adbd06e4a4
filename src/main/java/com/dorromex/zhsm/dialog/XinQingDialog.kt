/*
 * Shows a bottom-anchored mood picker with eight icon-and-label entries in a four-column grid. The
 * chosen entry is kept in mood as a 1-based string, with "0" meaning none. onCreate builds the
 * list and the adapter and wires the item click. onStart runs on each show and clears the choice
 * in both mood and the adapter. The caller reads mood from its submit listener.
 */
package com.dorromex.zhsm.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorromex.zhsm.R
import com.dorromex.zhsm.nature.adapter.XinQingAdapter
import com.dorromex.zhsm.nature.bean.XinQing

class XinQingDialog : Dialog {
    /**
     * Created in onCreate. onStart dereferences it with !!, which relies on onCreate having run
     * first.
     */
    var xinQingAdapter : XinQingAdapter?= null
    var xinqings = ArrayList<XinQing>()
    var mood : String = ""

    constructor(context: Context) : super(context) {}

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {}

    override fun onStart() {
        super.onStart()

        val win = window
        val lay = win!!.attributes
        lay.gravity = Gravity.BOTTOM
        lay.width = ViewGroup.LayoutParams.MATCH_PARENT
        win.attributes = lay
        win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mood = "0"
        // Resetting lastindex and refreshing the grid keep the adapter's state in step with the
        // cleared mood.
        xinQingAdapter!!.lastindex = -1
        xinQingAdapter!!.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.xin_qing_dialog_layout)
        xinQingAdapter = XinQingAdapter(context)

        // Keep this order, because the click handler maps grid position to mood: the first entry
        // is "1" and the eighth is "8".
        xinqings.add(XinQing(R.mipmap.kaixin,"愉悦"))
        xinqings.add(XinQing(R.mipmap.pingjing,"平淡"))
        xinqings.add(XinQing(R.mipmap.diluo,"低落"))
        xinqings.add(XinQing(R.mipmap.jingxi,"惊喜"))
        xinqings.add(XinQing(R.mipmap.gudu,"孤独"))
        xinqings.add(XinQing(R.mipmap.pibei,"疲惫"))
        xinqings.add(XinQing(R.mipmap.yaliguoda,"压力过大"))
        xinqings.add(XinQing(R.mipmap.jiaolv,"焦虑"))

        findViewById<RecyclerView>(R.id.xinqinglist).setLayoutManager(GridLayoutManager(context,4))
        findViewById<RecyclerView>(R.id.xinqinglist).setAdapter(xinQingAdapter)
        xinQingAdapter!!.add(xinqings)

        xinQingAdapter!!.setOnItemClickListener(object : XinQingAdapter.ItemClickListener{
            override fun click(position: Int) {
                // Positions start at 0, so adding one leaves "0" free to mean no choice; for
                // example, position 3 gives "4".
                mood = (position+1).toString()
            }
        })
    }

    fun setSubmitClick(onClickListener: View.OnClickListener) {
        findViewById<Button>(R.id.submit).setOnClickListener(onClickListener)
    }

}
