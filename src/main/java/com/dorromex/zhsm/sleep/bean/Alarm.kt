/*
 * Plain mutable record; every field is a string that starts empty.
 */
package com.dorromex.zhsm.sleep.bean

class Alarm {

    var id: String = ""
    var user_id: String = ""
    var clock_hour: String = ""
    var clock_minute: String = ""
    var sleep_mood: String = ""
}
