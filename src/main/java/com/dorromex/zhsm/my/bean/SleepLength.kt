/*
 * Carries total, light, deep and wake/dream sleep lengths plus a ranking, all as strings.
 */
package com.dorromex.zhsm.my.bean

class SleepLength {

    var sleep_length: String = ""
    var light_sleep_length: String = ""
    var deep_sleep_length: String = ""
    var wake_dream_length: String = ""

    var sleepLengthRanking: String = ""
}
