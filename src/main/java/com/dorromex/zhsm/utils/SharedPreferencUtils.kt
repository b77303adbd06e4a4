/*
 * Declares an empty class with no fields or methods.
 */
package com.dorromex.zhsm.utils

class SharedPreferencUtils {
}
