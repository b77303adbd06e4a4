/*
 * Generic reply wrapper with private setters, so other code can only read status, data and info.
 */
package com.dorromex.zhsm.utils

class Response<T> {
    var status: Int = 0
        private set
    var data: T? = null
        private set
    var info: String? = null
        private set
}
