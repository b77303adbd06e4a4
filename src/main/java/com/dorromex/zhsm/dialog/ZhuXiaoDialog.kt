/*
 * Shows a full-width confirmation dialog with a transparent window background. The noagree label
 * and the close1 icon both dismiss it, while the submit action runs only the listener the caller
 * passes. That listener is attached to a view from the inflated layout, so setSubmitClick must be
 * called after show() or create().
 */
package com.dorromex.zhsm.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorromex.zhsm.R

class ZhuXiaoDialog : Dialog {

    constructor(context: Context) : super(context) {}

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {}

    override fun onStart() {
        super.onStart()
        val win = window
        val lay = win!!.attributes
        lay.width = ViewGroup.LayoutParams.MATCH_PARENT
        win.attributes = lay
        win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.agree_dialog_layout1)

        findViewById<TextView>(R.id.noagree).setOnClickListener {
            this.dismiss()
        }
        findViewById<ImageView>(R.id.close1).setOnClickListener {
            this.dismiss()
        }
    }


    /**
     * The dialog is not dismissed here, so the supplied listener must close it if needed.
     */
    fun setSubmitClick(onClickListener: View.OnClickListener) {
        findViewById<TextView>(R.id.submit).setOnClickListener(onClickListener)
    }

}
