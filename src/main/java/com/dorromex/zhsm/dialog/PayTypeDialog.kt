/*
 * Shows a full-width dialog pinned to the bottom that lets the user pick one of two payment rows.
 * The choice is kept in paytype and mirrored by the selected state of two check views. Each row's
 * click selects its own check, clears the other and sets paytype. The two button setters look
 * views up by id, so they work only once the content view has been set.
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
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorromex.zhsm.R

class PayTypeDialog: Dialog {
    /**
     * 2 stands for the rlaliypay row and 1 for the rlwxpay row. Callers read this when their
     * button listener fires.
     */
    var paytype=2
    constructor(context: Context): super(context)
    constructor(context: Context, themeResId:Int): super(context, themeResId)
    override fun onStart() {
        super.onStart()
        val window = window!!
        val params = window.attributes
        params.gravity = Gravity.BOTTOM
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = params
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sample_pay_type_dialog)
        // This starting selection matches paytype's default of 2, so the UI and the field agree
        // before any tap.
        findViewById<TextView>(R.id.aliycheck).isSelected = true
        findViewById<RelativeLayout>(R.id.rlaliypay).setOnClickListener {
            findViewById<TextView>(R.id.aliycheck).isSelected = true
            findViewById<TextView>(R.id.wxcheck).isSelected = false
            paytype = 2
        }
        findViewById<RelativeLayout>(R.id.rlwxpay).setOnClickListener {
            findViewById<TextView>(R.id.aliycheck).isSelected = false
            findViewById<TextView>(R.id.wxcheck).isSelected = true
            paytype = 1
        }
    }

    /**
     * Only attaches a listener. The dialog stays open unless the listener dismisses it.
     */
    fun setToWeixinClick(onClickListener: View.OnClickListener){
        findViewById<Button>(R.id.toweixin).setOnClickListener(onClickListener)
    }

    fun setToCircleClick(onClickListener: View.OnClickListener){
        findViewById<Button>(R.id.tocircle).setOnClickListener(onClickListener)
    }
}
