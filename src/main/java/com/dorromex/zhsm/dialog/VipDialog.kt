/*
 * Shows a fixed layout in a full-width dialog whose transparent window background lets the
 * layout's own shape show through. It offers no hooks for text or listeners.
 */
package com.dorromex.zhsm.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import com.dorromex.zhsm.R

class VipDialog : Dialog {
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
        setContentView(R.layout.vip_dialog_layout)
    }
}
