/*
 * Shows a bottom-anchored, full-screen dialog with a transparent window background. It inflates
 * the sharing layout, lets the caller attach click listeners to two share buttons, and passes
 * chart values into a SleepCartogramView. The setters look up views in the inflated layout, so
 * they work only after onCreate has run, that is after show() or create().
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
import com.dorromex.zhsm.R
import com.dorromex.zhsm.utils.DialogUtil
import com.dorromex.zhsm.widget.SleepCartogramView

class ShareDialog : Dialog {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, themeResId: Int) : super(context, themeResId) {}

    override fun onStart() {
        super.onStart()
        val win = DialogUtil.getDialogWindow(context, this)
        // Window attributes are edited on the returned object and then written back, because the
        // edits take effect only when they are reassigned to the window.
        val lay = win!!.attributes
        lay.gravity = Gravity.BOTTOM
        lay.width = ViewGroup.LayoutParams.MATCH_PARENT
        lay.height = ViewGroup.LayoutParams.MATCH_PARENT
        win.attributes = lay
        win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sample_share_dialog)
    }

    fun setToWeixinClick(onClickListener: View.OnClickListener) {
        findViewById<Button>(R.id.toweixin).setOnClickListener(onClickListener)
    }

    fun setToCircleClick(onClickListener: View.OnClickListener) {
        findViewById<Button>(R.id.tocircle).setOnClickListener(onClickListener)
    }

    fun setSleepQuantity(values : ArrayList<Array<Long>>) {
        // The chart is found inside the share_length view rather than from the dialog root, and it
        // receives the caller's list as given.
        findViewById<View>(R.id.share_length).findViewById<SleepCartogramView>(R.id.quelityview).setValues(values)
    }
}
