package com.dorromex.zhsm.utils

/**
 * This is a var so that tests can point the app at a test server or at a closed port.
 */
object Url {
    // Ends with "/": callers append "api/..." and "index/index/share"
    @JvmField
    var baseUrl = "http://127.0.0.1:8089/"
}
