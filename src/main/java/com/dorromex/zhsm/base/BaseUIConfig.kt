/*
 * Builds the customised page of the phone-number auth helper. The companion's init is the only way
 * to construct it. The caller then calls configAuthPage, which registers auth_page_layout with the
 * helper. Clicks on the layout's two buttons are not handled here. Each click posts true on the
 * LiveEventBus key "login" or "wxlogin", so whatever code observes those keys carries out the
 * sign-in.
 */
package com.dorromex.zhsm.base

import android.app.Activity
import android.view.View
import com.dorromex.zhsm.R
import com.jeremyliao.liveeventbus.LiveEventBus
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate

// Configures the one-key phone auth page: type 6 = the app's own layout (QQ and WeChat sign-in buttons)
class BaseUIConfig private constructor(private val authHelper: PhoneNumberAuthHelper?) {

    fun configAuthPage() {
        // With a null helper the whole registration is skipped without any error.
        authHelper?.addAuthRegisterXmlConfig(
            AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.auth_page_layout, object : AbstractPnsViewDelegate() {
                    override fun onViewCreated(view: View) {
                        view.findViewById<View>(R.id.auth_qq).setOnClickListener {
                            LiveEventBus.get<Boolean>("login").post(true)
                        }
                        view.findViewById<View>(R.id.auth_wechat).setOnClickListener {
                            LiveEventBus.get<Boolean>("wxlogin").post(true)
                        }
                    }
                })
                .build()
        )
    }

    companion object {
        const val CUSTOM_XML = 6

        /**
         * Any type other than CUSTOM_XML returns null, so callers must null-check before calling
         * configAuthPage.
         */
        fun init(type: Int, activity: Activity, helper: PhoneNumberAuthHelper?): BaseUIConfig? =
            if (type == CUSTOM_XML) BaseUIConfig(helper) else null
    }
}
