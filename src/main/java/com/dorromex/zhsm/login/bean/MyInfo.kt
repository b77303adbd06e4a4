/*
 * Serializable holder for a user's profile, VIP state, sleep settings and a list of per-period
 * sleep analysis records. Every field starts as an empty string, zero or an empty list, so a fresh
 * instance holds no nulls.
 */
package com.dorromex.zhsm.login.bean

import java.io.Serializable
import java.util.ArrayList

class MyInfo : Serializable {

    var uid = ""
    var token = ""
    var nickname = ""
    var phone = ""
    var sign_num = ""
    var status = ""
    var user_type = ""
    var user_sex = ""
    var start_sleep_timestamp = 0
    var vip_endtime = ""
    var sleep_hour = ""
    var sleep_minute = ""
    var awaken = ""
    var isawake = ""
    var isaudition = ""
    var clock_ringing = ""
    var sleep_analyse = ArrayList<Analyse>()
    var sleep_length = ""
    var sleep_level = ""
    var city = ""
    var sys_notice = ""
    var sleep_notice = ""
    var qq = ""
    var avatar = ""
    var user_birthday = ""
    var vip_level = ""
    var isvip = 0

    /**
     * One sleep_analyse entry, holding time strings for a single period.
     */
    class Analyse : Serializable {
        var period_time = ""
        var wake_up_time = ""
        var light_sleep_time = ""
        var deep_sleep_time = ""
        var dream_time = ""

    }

    var isshare = ""
}
