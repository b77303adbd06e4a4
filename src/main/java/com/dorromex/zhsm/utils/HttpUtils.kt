/*
 * Sends form POST or plain GET requests with OkHttp and hands the raw body text to a callback.
 * Each call builds its own client with a 20-second connect timeout and LogInterceptor, then
 * enqueues the request. The listener therefore runs on OkHttp's background thread, not the
 * caller's. A body reaches the listener only when isJson accepts it and the status code is 200;
 * anything else is logged or dropped without notice.
 */
package com.dorromex.zhsm.utils

import android.util.Log

import com.google.gson.JsonParseException
import com.google.gson.JsonParser

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody

class HttpUtils {

    /**
     * Posts body to url; the listener gets the body text only for a JSON reply with code 200.
     */
    fun request(url: String, body: RequestBody, listener: (response: String) -> Unit) {
        val client = OkHttpClient.Builder()
            //设置请求超时时间
            .connectTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(LogInterceptor())
            .build()
        val request = Request.Builder().url(url).post(body).build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {

            override fun onResponse(call: Call, response: okhttp3.Response) {
                // string() reads the whole body once; a null body makes the !! throw here on the
                // callback thread.
                val data = response.body!!.string()
                // Non-JSON replies are only logged, while a JSON reply with any other code is
                // dropped without a log.
                if(isJson(data)) {
                    if (response.code == 200) {
                        listener(data)
                    }
                }else{
                    Log.e("--服务器",data)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e("--服务器",e.toString())
            }
        })
    }
    /**
     * Same flow as request but as a GET, so any query parameters must already be in url. Failures
     * and non-JSON replies are ignored.
     */
    fun requestGet(url: String, listener: (response: String) -> Unit) {
        val client = OkHttpClient.Builder()
            //设置请求超时时间
            .connectTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(LogInterceptor())
            .build()// get请求参数是在url后拼接的，
        val request = Request.Builder().url(url).get().build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {

            override fun onResponse(call: Call, response: okhttp3.Response) {

                val data = response.body!!.string()
                if(isJson(data)) {
                    if (response.code == 200) {
                        listener(data)
                    }
                }

            }

            override fun onFailure(call: Call, e: IOException) {

            }
        })
    }
    /**
     * Returns true when Gson parses the text without a JsonParseException, and false otherwise.
     */
    fun isJson(data :String):Boolean{
        try {
            val parser = JsonParser()
            parser.parse(data)
            return true
        }catch ( exception:  JsonParseException) {
            return false
        }
    }
    /**
     * Logs the request line, form fields, response body and elapsed milliseconds for every call
     * made through a client it is added to.
     */
    class LogInterceptor : Interceptor {

        companion object {
            /**
             * One tag shared by all instances, so changing it affects every client's logs.
             */
            var TAG = "--"
        }

        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            val startNs = System.currentTimeMillis()
            val response = chain.proceed(chain.request())
            // Elapsed time covers the whole proceed call, measured in milliseconds from
            // currentTimeMillis.
            val tookMs = System.currentTimeMillis() - startNs
            val mediaType = response.body!!.contentType()
            // Reading the body here consumes it, which is why a fresh body is built from content
            // before returning.
            val content = response.body!!.string()

            Log.e(TAG, "\n")
            Log.e(TAG, "----------Start----------------")
            Log.e(TAG, "| " + request)
            // Only POST requests with a FormBody get their fields logged; other bodies are
            // skipped.
            if ("POST" == request.method) {
                val sb = StringBuilder()
                if (request.body is FormBody) {
                    val body = request.body as FormBody
                    var i = 0
                    val size = body.size
                    while (i < size) {
                        // Fields are joined as name=value with a comma after each, e.g.
                        // token=abc,page=1, and the trailing comma is removed below.
                        sb.append(body.encodedName(i) + "=" + body.encodedValue(i) + ",")
                        i++
                    }
                    // 去掉末尾多余的逗号
                    if (sb.isNotEmpty()) {
                        sb.delete(sb.length - 1, sb.length)
                    }
                    Log.e(TAG, "| RequestParams:{$sb}")
                }
            }

            Log.e(TAG, "| Response:$content")
            Log.e(TAG, "----------End:" + tookMs + "毫秒----------")
            // Returns a copy whose body is rebuilt from the saved text and media type, because the
            // original was already read.
            return response.newBuilder()
                .body(ResponseBody.create(mediaType, content))
                .build()
        }
    }
}
