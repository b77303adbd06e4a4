// Stand-in for the Umeng analytics SDK (com.umeng.commonsdk.UMConfigure), not served by any registry: a no-op.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    fun init(context: Context, appkey: String, channel: String, deviceType: Int, pushSecret: String) {}

    fun setLogEnabled(enabled: Boolean) {}
}
