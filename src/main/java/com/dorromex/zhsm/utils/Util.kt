/*
 * Sends the user to a settings page where the app can be allowed to start on its own. The
 * manufacturer picks a vendor activity by explicit component. Unknown vendors get the standard
 * app-details screen, which is also the fallback when the vendor page fails to start.
 */
package com.dorromex.zhsm.utils

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

class Util {
    companion object {
        // Opens the vendor's auto-start page, else the app's details page in the system settings
        fun startToAutoStartSetting(context: Context) {
            // The name is lowercased, so "Xiaomi" or "HUAWEI" match, and Honor devices share the
            // Huawei component.
            val component = when (Build.MANUFACTURER.lowercase()) {
                "xiaomi" -> ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
                "huawei", "honor" -> ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                "oppo" -> ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
                "vivo" -> ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
                else -> null
            }
            val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            try {
                // Any exception here, such as ActivityNotFoundException or a SecurityException for
                // a non-exported page, falls through to the details screen.
                context.startActivity(if (component != null) Intent().setComponent(component) else details)
            } catch (e: Exception) {
                // the vendor page is missing or not exported
                try {
                    context.startActivity(details)
                } catch (e1: ActivityNotFoundException) {
                    e1.printStackTrace()
                }
            }
        }
    }
}
