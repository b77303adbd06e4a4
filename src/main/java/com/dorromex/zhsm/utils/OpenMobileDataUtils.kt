package com.dorromex.zhsm.utils

import android.content.Context
import android.telephony.TelephonyManager

class OpenMobileDataUtils {
    // Switches mobile data (for the one-key login). setDataEnabled is a system-only call:
    // on a normal app it throws, and the failure is ignored.
    fun setMobileDataStatus(context: Context, enabled: Boolean) {
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val method = TelephonyManager::class.java.getMethod("setDataEnabled", Boolean::class.javaPrimitiveType)
            method.invoke(telephonyManager, enabled)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
