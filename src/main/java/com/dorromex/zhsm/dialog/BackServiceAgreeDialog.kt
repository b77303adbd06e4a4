/*
 * Shows an agreement prompt from back_service_layout in a full-width window with a transparent
 * background, so only the layout's own drawing is visible. The close icon dismisses it. The caller
 * supplies the agree and noagree actions through the two setters, and it must call them after
 * show(), since the views exist only once onCreate has set the layout.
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

class BackServiceAgreeDialog : Dialog {
    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    override fun onStart() {
        super.onStart()
        // Runs on every show, so the full width and transparent background are applied each time
        // the dialog appears.
        val dialogWindow = window!!
        val lp = dialogWindow.attributes        // 获取对话框当前的参数值
        lp.width =ViewGroup.LayoutParams.MATCH_PARENT    //宽高可设置具体大小
        dialogWindow.attributes = lp
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.back_service_layout)
        findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
    }

    fun setNoAgreeClick(onClickListener: View.OnClickListener) {
        findViewById<TextView>(R.id.noagree).setOnClickListener(onClickListener)
    }

    fun setAgreeClick(onClickListener: View.OnClickListener) {

        findViewById<TextView>(R.id.agree).setOnClickListener(onClickListener)
    }

}
