/*
 * Converts an HTTP response into the Response wrapper for RxHttp and unwraps its payload. onParse
 * uses the parser's type arguments to type the wrapper. It returns data when status is 1 and data
 * is non-null. Otherwise it throws ParseException carrying the status as text, the info message
 * and the response.
 */
package com.dorromex.zhsm.utils

import java.io.IOException
import java.lang.reflect.Type

import rxhttp.wrapper.exception.ParseException
import rxhttp.wrapper.parse.TypeParser
import rxhttp.wrapper.utils.convertTo

open class ResponseParser<T> : TypeParser<T> {
    protected constructor() : super() {}
    constructor(type: Type) : super(type) {}

    @Throws(IOException::class)
    override fun onParse(response: okhttp3.Response): T {
        val type = types
        val data: Response<*> = response.convertTo<Response<*>>(Response::class, *type)
        val t = data.data
        // A status of 1 with null data still falls through to the exception.
        if (data.status == 1 && t != null) {
            return t as T
        }
        throw ParseException(data.status.toString(), data.info, response)
    }
}
