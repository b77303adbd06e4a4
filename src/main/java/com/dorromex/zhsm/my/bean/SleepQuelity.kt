/*
 * Groups one sleep-quality result as string fields, plus a list of per-period breakdowns that
 * starts empty rather than null.
 */
package com.dorromex.zhsm.my.bean

import java.util.ArrayList

class SleepQuelity {

    var sleep_level: String = ""
    var sleep_length: String = ""
    var is_sleep_sys_purpose: String = ""
    var deep_sleep_length: String = ""
    var is_deep_sleep_purpose: String = ""
    var sleepQualityRanking: String = ""
    var sleep_time: String = ""
    var sleep_analyse: ArrayList<SleepAnalyse> = arrayListOf()

    /**
     * One period's breakdown, with each sleep phase's time kept as text.
     */
    class SleepAnalyse {

        var period_time: String = ""
        var wake_up_time: String = ""
        var light_sleep_time: String = ""
        var deep_sleep_time: String = ""
        var dream_time: String = ""
    }

}
