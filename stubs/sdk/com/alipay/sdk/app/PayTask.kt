// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), billing, not served by any registry. No outside call is made:
// payV2 answers unpaid (resultStatus "6001", user cancelled) unless a test's own call has set paid = true;
// one payV2 call uses it up.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {

    fun payV2(orderInfo: String?, showPayLoading: Boolean): Map<String, String> {
        val isPaid = paid
        paid = false
        return if (isPaid) {
            mapOf("resultStatus" to "9000", "result" to "", "memo" to "")
        } else {
            mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户取消")
        }
    }

    companion object {
        @JvmField
        @Volatile
        var paid = false
    }
}
