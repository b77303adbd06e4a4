// Stand-in for RxHttp's rxhttp.wrapper.utils converter functions (convertTo), not served by any registry.
// Parses an OkHttp response body with Gson (numbers inside untyped data stay Long when integral).
@file:JvmName("Converter")

package rxhttp.wrapper.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.reflect.KClass

private val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

internal fun <R> convert(response: okhttp3.Response, type: Type): R = gson.fromJson<R>(response.body!!.string(), type)

fun <R> okhttp3.Response.convertTo(rawType: KClass<*>, vararg types: Type): R =
    convert(this, if (types.isEmpty()) rawType.java else TypeToken.getParameterized(rawType.java, *types).type)
