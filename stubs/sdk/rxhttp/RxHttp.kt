// Stand-in for RxHttp (rxhttp.RxHttp, the class rxhttp-compiler generates; RxJava 3 flavour), not served by any registry.
// Builds a form POST or a GET, sends it over OkHttp to the path resolved against the app's default domain
// (Url.baseUrl, read at request time, as the generated RxHttp knows it without any init call),
// adds the global params registered with setOnParamAssembly (read at request time), and parses the JSON answer
// into the class asked for, as an Observable subscribed on Schedulers.io().
package rxhttp

import com.dorromex.zhsm.utils.Url
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import rxhttp.wrapper.utils.convert
import java.io.IOException

class RxHttp private constructor(private val method: String, private val path: String) {
    private val params = ArrayList<Pair<String, String>>()

    fun add(key: String, value: Any?): RxHttp {
        params.add(key to (value?.toString() ?: ""))
        return this
    }

    fun <T : Any> asClass(type: Class<T>): Observable<T> =
        Observable.fromCallable { execute().use { convert<T>(it, type) } }.subscribeOn(Schedulers.io())

    private fun execute(): okhttp3.Response {
        onParamAssembly(this)
        val url = Url.baseUrl.toHttpUrl().resolve(path) ?: throw IOException("bad path $path")
        val request = if (method == "GET") {
            val builder = url.newBuilder()
            params.forEach { builder.addQueryParameter(it.first, it.second) }
            Request.Builder().url(builder.build()).get().build()
        } else {
            val form = FormBody.Builder()
            params.forEach { form.add(it.first, it.second) }
            Request.Builder().url(url).post(form.build()).build()
        }
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code} for ${request.url}")
        }
        return response
    }

    companion object {
        @Volatile
        private var onParamAssembly: (RxHttp) -> Unit = {}

        private val client by lazy { OkHttpClient() }

        fun setOnParamAssembly(assembly: (RxHttp) -> Unit) {
            onParamAssembly = assembly
        }

        fun postForm(url: String): RxHttp = RxHttp("POST", url)

        fun get(url: String): RxHttp = RxHttp("GET", url)
    }
}
