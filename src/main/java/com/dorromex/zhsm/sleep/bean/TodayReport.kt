/*
 * Holds one report as mutable string fields plus a list of nested Analyse entries. Every field
 * starts as an empty string, so an unset value looks the same as an empty one.
 */
package com.dorromex.zhsm.sleep.bean

import java.util.ArrayList

class TodayReport {

    /**
     * Starts as an empty, non-null list, so it can be iterated before any entries are added.
     */
    var sleep_analyse = ArrayList<Analyse>()
    var start_sleep_time: String = ""
    var alarm_clock_time: String = ""
    var light_sleep_time: String = ""
    var deep_sleep_time: String = ""
    var wake_up_time: String = ""
    var sleep_length: String = ""
    /**
     * Flag-like fields such as this are strings, not booleans, so callers compare text.
     */
    var is_sleep_sys_purpose: String = ""
    var deep_sleep_length: String = ""
    var is_deep_sleep_purpose: String = ""
    var wake_dream_length: String = ""
    var is_wake_dream_sleep_purpose: String = ""
    var sleep_level: String = ""
    var sleep_mood: String = ""
    var sleep_purpose_hour: String = ""
    var sleep_purpose_minute: String = ""
    var is_sleep_user_purpose: String = ""
    var awaken: String = ""
    var is_awake: String = ""
    var sleep_time: String = ""
    var start_sleep_timestamp: String = ""
    /**
     * Type of each list entry; its fields are also strings that start empty.
     */
    class Analyse {
        var period_time: String = ""
        var wake_up_time: String = ""
        var light_sleep_time: String = ""
        var deep_sleep_time: String = ""
        var dream_time: String = ""
    }
}
