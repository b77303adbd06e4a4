/*
 * Shows a bottom-anchored, full-width dialog with camera and photo buttons whose listeners the
 * caller supplies, plus a cancel label. The button setters reach views inflated in onCreate, so
 * they must be called after show() or create().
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
import android.widget.TextView
import com.dorromex.zhsm.R

class UploadDialog : Dialog {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, themeResId: Int) : super(context, themeResId) {}

    override fun onStart() {
        super.onStart()
        val win = window
        val lay = win!!.attributes
        lay.gravity = Gravity.BOTTOM
        lay.width = ViewGroup.LayoutParams.MATCH_PARENT
        win.attributes = lay
        win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upload_type_dialog_layout)
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            // cancel() is used rather than dismiss() because it also fires any OnCancelListener
            // before the dialog closes.
            this.cancel()
        }
    }

    /**
     * After a camera or photo tap the dialog stays open unless the supplied listener closes it.
     */
    fun setToCameraClick(onClickListener: View.OnClickListener) {
        findViewById<Button>(R.id.camera).setOnClickListener(onClickListener)
    }

    fun setToPhotoClick(onClickListener: View.OnClickListener) {
        findViewById<Button>(R.id.photo).setOnClickListener(onClickListener)
    }
}
