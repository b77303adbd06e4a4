// Stand-in for the Tencent QQ SDK (com.tencent.tauth.DefaultUiListener), not served by any registry.
package com.tencent.tauth

open class DefaultUiListener : IUiListener {
    override fun onComplete(p0: Any?) {}
    override fun onError(p0: UiError?) {}
    override fun onCancel() {}
    override fun onWarning(p0: Int) {}
}
