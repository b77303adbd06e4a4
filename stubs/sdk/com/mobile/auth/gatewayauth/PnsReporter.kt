// Stand-in for the Aliyun one-key phone sign-in SDK (com.mobile.auth.gatewayauth.PnsReporter): logging, a no-op.
package com.mobile.auth.gatewayauth

class PnsReporter {
    fun setLoggerEnable(enable: Boolean) {}
}
