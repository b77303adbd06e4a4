// Stand-in for the Aliyun one-key phone sign-in SDK (com.mobile.auth.gatewayauth.TokenResultListener), not served by any registry.
package com.mobile.auth.gatewayauth

interface TokenResultListener {
    fun onTokenSuccess(p0: String?)
    fun onTokenFailed(p0: String?)
}
