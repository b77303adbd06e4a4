/*
 * Holds the common status, info and data fields of a server reply.
 */
package com.dorromex.zhsm.utils

class HttpResult {
    var status = 0
    var info: String = ""
    var data: String = ""
}
