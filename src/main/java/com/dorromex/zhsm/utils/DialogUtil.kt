/*
 * Returns the given dialog's Window, which may be null.
 */
package com.dorromex.zhsm.utils

import android.app.Dialog
import android.content.Context
import android.view.Window

class DialogUtil {
    companion object {
        fun getDialogWindow(context: Context, dialog: Dialog): Window? {
            return dialog.window
        }
    }
}
