// Stand-in for the Aliyun one-key phone sign-in SDK (com.mobile.auth.gatewayauth.AuthRegisterXmlConfig):
// a layout of the app's own that the auth page shows, with the delegate that wires its views.
package com.mobile.auth.gatewayauth

import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate

class AuthRegisterXmlConfig private constructor(val layoutId: Int, val delegate: AbstractPnsViewDelegate) {

    class Builder {
        private var layoutId = 0
        private var delegate: AbstractPnsViewDelegate? = null

        fun setLayout(layoutId: Int, delegate: AbstractPnsViewDelegate): Builder {
            this.layoutId = layoutId
            this.delegate = delegate
            return this
        }

        fun build(): AuthRegisterXmlConfig = AuthRegisterXmlConfig(layoutId, delegate!!)
    }
}
