/*
 * Shows a full-width dialog pinned to the bottom of the screen, with a two-column grid of music
 * items and a horizontal class list above or beside it, and closes when the user flings downward.
 * onCreate builds the layout, both adapters and the gesture detector. addData then passes items to
 * the grid adapter, so it must run after the dialog has been created. Touches on the dialog and on
 * the box view go to one GestureDetector, and only onFling acts on them. Back presses and outside
 * taps do not cancel the dialog.
 */
package com.dorromex.zhsm.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import com.dorromex.zhsm.R
import com.dorromex.zhsm.nature.adapter.ClassAdapter
import com.dorromex.zhsm.nature.bean.SingleClass
import com.dorromex.zhsm.sleep.adapter.LockNatureMusicAdapter
import com.dorromex.zhsm.utils.DialogUtil
import kotlinx.android.synthetic.main.lock_natture_dialog_layout.*

class NatureDialog: Dialog, GestureDetector.OnGestureListener,View.OnTouchListener {
    var lockNatureMusicAdapter: LockNatureMusicAdapter? = null
    var musics=ArrayList<SingleClass>()
    // When type is 1, addData hides the class list with INVISIBLE, so it keeps its space; any
    // other value shows it.
    var type = 1
    var classAdapter:ClassAdapter? = null
    fun getTabs():TabLayout{
        return findViewById(R.id.tabs)
    }
    constructor(context: Context): super(context)
    constructor(context: Context, themeResId:Int): super(context, themeResId)
    override fun onStart() {
        super.onStart()
        // The !! throws if DialogUtil returns no window. Attributes are set in onStart, so they
        // are applied again every time the dialog is shown.
        val window = DialogUtil.getDialogWindow(context, this)!!
        val params = window.attributes
        params.gravity = Gravity.BOTTOM
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        window.setAttributes(params)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    // Requires onCreate to have run, because lockNatureMusicAdapter stays null until then and the
    // !! would throw. The parameter shadows the musics field, and this method leaves that field
    // unchanged.
    fun addData(musics:ArrayList<SingleClass>){
        if (type!=1){
            classlist.visibility = View.VISIBLE
        }else{
            classlist.visibility = View.INVISIBLE
        }
        lockNatureMusicAdapter!!.add(musics)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lock_natture_dialog_layout)
        lockNatureMusicAdapter = LockNatureMusicAdapter(context)
        naturelist.layoutManager = GridLayoutManager(context,2)
        naturelist.adapter = lockNatureMusicAdapter
        classlist.layoutManager = LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false)
        classAdapter = ClassAdapter(context)
        classlist.adapter = classAdapter
        classAdapter!!.setOnItemClickListener(object : ClassAdapter.ItemClickListener {
            override fun click(id: String) {

            }
        })
        // touches on the box feed the swipe-down detector and are always consumed
        box.setOnTouchListener { v, event ->
            gestureDetector!!.onTouchEvent(event)
            true
        }
        // It is safe to create this after the box listener is set, because that lambda reads
        // gestureDetector only when a touch arrives, which is after onCreate returns.
        gestureDetector = GestureDetector(context, this)
        // With cancel turned off, the fling check in onFling is the gesture that closes the
        // dialog.
        setCancelable(false)
    }

    var gestureDetector:GestureDetector? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }

    override fun onLongPress(e: MotionEvent) {

    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // Dismisses when the fling ends below its start and the vertical speed is over 200 px/s.
        // For example, y going from 100 to 400 at velocityY 1500 closes the dialog, while an
        // upward fling, or a downward one at 150, does not. The method returns true either way.
        if (e2!!.y - e1!!.y > 0 && Math.abs(velocityY) > 200){
            dismiss()
        }
        return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    // Returning false here does not stop the box from getting the rest of the gesture, because the
    // box lambda returns true regardless.
    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {

    }

    // Forwards to the same detector as the box, but returns the detector's own result instead of
    // always true.
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }
}
