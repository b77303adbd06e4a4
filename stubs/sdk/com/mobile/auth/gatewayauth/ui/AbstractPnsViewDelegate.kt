// Stand-in for the Aliyun one-key phone sign-in SDK (com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate), not served by any registry.
package com.mobile.auth.gatewayauth.ui

import android.view.View

abstract class AbstractPnsViewDelegate {
    abstract fun onViewCreated(view: View)
}
