// Stand-in for RxHttp's rxhttp.wrapper.parse.TypeParser, not served by any registry.
package rxhttp.wrapper.parse

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class TypeParser<T> {
    protected val types: Array<Type>

    protected constructor() {
        types = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
    }

    constructor(type: Type) {
        types = arrayOf(type)
    }

    abstract fun onParse(response: okhttp3.Response): T
}
