/*
 * Reports whether a SIM is present by checking that the telephony service returns a non-empty SIM
 * operator code.
 */
package com.dorromex.zhsm.utils

import android.content.Context
import android.telephony.TelephonyManager

class SimUtil {
    companion object{
        fun hasSimCard(context: Context): Boolean {
            var result = true
            val telephonyManager = context.getSystemService(
                Context.TELEPHONY_SERVICE
            ) as TelephonyManager
            val operator = telephonyManager.simOperator
            // A null or empty operator gives false; in the else branch the value is already known
            // to be non-empty, so result becomes true.
            if(operator==null || operator.isEmpty()){
                result = false
            }else{
                result = operator.isNotEmpty()

            }
            return result
        }
    }
}
