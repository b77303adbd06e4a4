/*
 * Holds a weekly summary as mutable string fields plus a list of nested WeekPeriod entries. Every
 * field starts as an empty string and nothing here parses or checks it.
 */
package com.dorromex.zhsm.sleep.bean

import java.util.ArrayList

class WeekReport {

    var week_start: String = ""
    var week_end: String = ""
    var avg_sleep_time: String = ""
    var this_week_sleep_time: String = ""
    var this_week_deep_sleep_time: String = ""
    var last_week_sleep_time: String = ""
    var last_week_deep_sleep_time: String = ""
    var week_sleep_percentage: String = ""
    var is_sleep_add: String = ""
    var weekDeepSleepPercentage: String = ""
    var is_deep_sleep_add: String = ""
    var weekSleepTimeMax: String = ""
    var weekDeepSleepTimeMax: String = ""
    /**
     * These camelCase fields are separate from the snake_case fields above with similar names, and
     * nothing here keeps each pair in step.
     */
    var thisWeekSleepTime: String = ""
    var lastWeekSleepTime: String = ""
    var thisWeekDeepSleepTime: String = ""
    var lastWeekDeepSleepTime: String = ""
    /**
     * Starts as an empty, non-null list, so reading it needs no null check.
     */
    var week_period = ArrayList<WeekPeriod>()
    /**
     * Type of each week_period entry; its fields are strings that start empty.
     */
    class WeekPeriod {
        var sleep_time: String = ""
        var week_day: String = ""
        var sleep_length: String = ""
        var sleep_length_time: String = ""
        var start_sleep_time: String = ""
        var wake_up_time: String = ""
        var sleep_status: String = ""
        var sleep_grade: String = ""
    }
}
