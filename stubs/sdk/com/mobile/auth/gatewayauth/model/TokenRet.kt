// Stand-in for the Aliyun one-key phone sign-in SDK (com.mobile.auth.gatewayauth.model.TokenRet), not served by any registry.
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

class TokenRet {
    var code: String = ""
    var msg: String = ""
    var token: String = ""

    companion object {
        fun fromJson(json: String?): TokenRet {
            val obj = JSONObject(json!!)
            val ret = TokenRet()
            ret.code = obj.optString("code")
            ret.msg = obj.optString("msg")
            ret.token = obj.optString("token")
            return ret
        }
    }
}
