// Stand-in for the Tencent QQ SDK (com.tencent.tauth.IUiListener), not served by any registry.
package com.tencent.tauth

interface IUiListener {
    fun onComplete(p0: Any?)
    fun onError(p0: UiError?)
    fun onCancel()
    fun onWarning(p0: Int)
}
