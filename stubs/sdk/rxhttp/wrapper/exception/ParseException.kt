// Stand-in for RxHttp's rxhttp.wrapper.exception.ParseException, not served by any registry.
package rxhttp.wrapper.exception

import java.io.IOException

class ParseException(val errorCode: String, message: String?, response: okhttp3.Response) :
    IOException("$message (code $errorCode, ${response.request.url})")
