/*
 * Plain holder for login-result fields such as openid, access_token and expires_in, each a string
 * defaulting to empty.
 */
package com.dorromex.zhsm.login.bean

class QQResult {
    var ret = ""
    var openid = ""
    var access_token = ""
    var pay_token = ""
    var expires_in = ""
    var pf = ""
    var pfkey = ""
    var msg = ""
    var login_cost = ""
    var query_authority_cost = ""
    var authority_cost = ""
    var expires_time = ""
}
