/*
 * An empty class that declares no fields or methods.
 */
package com.dorromex.zhsm.my.bean

class SleepTime
