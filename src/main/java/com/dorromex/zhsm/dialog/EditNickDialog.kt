/*
 * Shows a full-width nickname editor and tells the caller how it closed through isCancel. Submit
 * sets isCancel to false and calls cancel(), which runs any cancel listener. The close icon sets
 * it to true and only dismisses. onStart resets it to true on each show, so a back press also
 * counts as cancelled.
 */
package com.dorromex.zhsm.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dorromex.zhsm.R

class EditNickDialog : Dialog {
    var isCancel = false
    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    override fun onStart() {
        super.onStart()
        val dialogWindow = window!!
        val lp = dialogWindow.attributes        // 获取对话框当前的参数值
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT    //宽高可设置具体大小
        dialogWindow.attributes = lp
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        isCancel = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_nick_layout)
        findViewById<ImageView>(R.id.close).setOnClickListener {
            isCancel = true
            dismiss()

        }
        findViewById<TextView>(R.id.submit2).setOnClickListener {
            isCancel = false
            cancel()

        }

    }

    /**
     * Reads the edit field on each access, so it gives text only after onCreate has set the
     * layout.
     */
    val nick:String get(){
        return  findViewById<EditText>(R.id.editnick)!!.text.toString()
    }
}
