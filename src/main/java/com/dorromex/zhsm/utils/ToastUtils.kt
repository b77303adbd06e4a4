/*
 * Shows short or long toasts from any thread using the application context stored by init. Until
 * init runs, every show call returns without a toast. A null message shows as an empty toast.
 */
package com.dorromex.zhsm.utils

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class ToastUtils {
    companion object {
        private var context: Context? = null

        fun init(application: Application) {
            context = application.applicationContext
        }

        fun showShort(msg: String?) {
            show(msg, Toast.LENGTH_SHORT)
        }

        fun showLong(msg: String?) {
            show(msg, Toast.LENGTH_LONG)
        }

        // Callers also toast from OkHttp threads, so the toast goes through the main looper
        private fun show(msg: String?, duration: Int) {
            val c = context ?: return
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(c, msg ?: "", duration).show()
            } else {
                // A new main-looper Handler is made on each call; the toast then appears after the
                // main thread's current work.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(c, msg ?: "", duration).show()
                }
            }
        }
    }
}
