/*
 * A consent dialog that inflates agree_dialog_layout and cannot be closed with back or an outside
 * touch. In onStart the window is stretched to full width with a transparent background, so the
 * layout's own shape shows. Callers attach handlers to the agree and decline texts.
 */
package com.dorromex.zhsm.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorromex.zhsm.R

// Privacy consent shown on the first start
class AgreeDialog : Dialog {
    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    override fun onStart() {
        super.onStart()
        val dialogWindow = window!!
        val lp = dialogWindow.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialogWindow.attributes = lp
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.agree_dialog_layout)
        // Back and outside taps are ignored, so the dialog closes only through code such as the
        // agree or decline listeners.
        setCancelable(false)
    }

    /**
     * Both setters look up views in the content set in onCreate, so they must be called after
     * show() or create(). Before that the views are not there.
     */
    fun setNoAgreeClick(onClickListener: View.OnClickListener) {
        findViewById<TextView>(R.id.noagree).setOnClickListener(onClickListener)
    }

    fun setAgreeClick(onClickListener: View.OnClickListener) {
        findViewById<TextView>(R.id.agree).setOnClickListener(onClickListener)
    }
}
