/*
 * Shows a full-width, transparent-background dialog whose only built-in action is close1
 * dismissing it. Callers fill the text and the two button actions through setters keyed to
 * content, noagree and agree. Each setter looks its view up on every call, so it must run after
 * onCreate has set the layout.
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

class ReportDialog: Dialog{
    constructor(context: Context): super(context)
    constructor(context: Context, themeResId:Int): super(context, themeResId)
    /**
     * Runs on each show, after the window exists, so the full width and transparent background are
     * applied every time.
     */
    override fun onStart() {
        super.onStart()
        val window = window!!
        val params = window.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = params
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.report_dialog_layout)
        findViewById<ImageView>(R.id.close1).setOnClickListener { dismiss() }
    }
    /**
     * Overloads Dialog.setTitle with a String parameter and fills the content TextView. The window
     * title is left unchanged.
     */
    fun setTitle(msg:String) {
        findViewById<TextView>(R.id.content).text = msg
    }

    fun setCancelText(t:String){
        findViewById<TextView>(R.id.noagree).text = t
    }
    fun setSubmitText(t:String){
        findViewById<TextView>(R.id.agree).text = t
    }
    fun setNoAgreeClick(onClickListener: View.OnClickListener){
        findViewById<TextView>(R.id.noagree).setOnClickListener(onClickListener)
    }

    /**
     * Only attaches the listener. Dismissing the dialog is up to the caller's handler.
     */
    fun setAgreeClick(onClickListener: View.OnClickListener){
        findViewById<TextView>(R.id.agree).setOnClickListener(onClickListener)
    }
}
