/*
 * Shows a full-width sheet at the bottom of the screen for choosing a gender code, and reports the
 * choice through gender and isCancel. Every button ends in cancel(), so a caller's cancel listener
 * runs for each of them and must check isCancel. False means gender holds the pick; true means the
 * cancel text or a back press closed the sheet.
 */
package com.dorromex.zhsm.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dorromex.zhsm.R

class GenderDialog : Dialog {
    /**
     * Reset to true in onStart, so each show starts as cancelled until a gender button is tapped.
     */
    var isCancel = true
    /**
     * 1 for male, 2 for female, 0 for baomi. The value survives between shows, because onStart
     * does not reset it.
     */
    var gender = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    override fun onStart() {
        super.onStart()
        val dialogWindow = window!!
        val lp = dialogWindow.attributes        // 获取对话框当前的参数值
        lp.gravity = Gravity.BOTTOM
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT    //宽高可设置具体大小
        dialogWindow.attributes = lp
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isCancel = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gender_dialog_layout)

        findViewById<TextView>(R.id.male) .setOnClickListener {
            gender = 1
            isCancel = false
            cancel()
        }

        findViewById<Button>(R.id.female) .setOnClickListener {
            gender = 2
            isCancel = false
            cancel()
        }

        findViewById<Button>(R.id.baomi) .setOnClickListener {
            gender = 0
            isCancel = false
            cancel()
        }

        findViewById<TextView>(R.id.cancel) .setOnClickListener {
            isCancel = true
            cancel()
        }
    }
}
