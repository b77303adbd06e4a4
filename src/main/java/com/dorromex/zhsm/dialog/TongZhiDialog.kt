/*
 * Shows a full-width dialog with a transparent background, a message, two actions whose text the
 * caller sets, and a close icon that dismisses it. Every setter writes into views from the layout
 * inflated in onCreate, so each one must be called after show() or create(). The two action
 * listeners do not dismiss the dialog on their own.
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

class TongZhiDialog : Dialog {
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
        setContentView(R.layout.tongzhi_dialog_layout)

        findViewById<ImageView>(R.id.close).setOnClickListener {
            this.dismiss()
        }
    }

    /**
     * This takes a String, so it overloads Dialog.setTitle(CharSequence) rather than overriding
     * it. It writes into the content view and not the window title.
     */
    fun setTitle(msg: String) {
        findViewById<TextView>(R.id.content).setText(msg)
    }

    fun setCancelText(t : String){
        findViewById<TextView>(R.id.noagree).setText(t)
    }

    fun setSubmitText(t : String){
        findViewById<TextView>(R.id.agree).setText(t)
    }

    /**
     * The supplied listener must close the dialog itself if that is wanted.
     */
    fun setNoAgreeClick(onClickListener: View.OnClickListener) {
        findViewById<TextView>(R.id.noagree).setOnClickListener(onClickListener)
    }

    fun setAgreeClick(onClickListener: View.OnClickListener) {
        findViewById<TextView>(R.id.agree).setOnClickListener(onClickListener)
    }
}
