package com.dorromex.zhsm.utils

class HttpResult1 {
    var status = 0
    var info: String = ""
    var data: String = ""
}
