/*
 * Holds a flat set of mutable user properties with non-null defaults: Int properties start at 0
 * unless noted, and text properties start as empty strings.
 */
package com.dorromex.zhsm.login.bean

class UserInfo {

    var isawake: Int = 0
    var isvip: Int = 0
    var status: Int = 0
    var uid: String = ""
    var token: String = ""
    var account: String = ""
    var nickname: String = ""
    var avatar: String = ""
    var sign_num: String = ""
    var user_type: String = ""
    var user_sex: String = ""
    var sleep_hour: String = ""
    var sleep_minute: String = ""
    var awaken: String = ""
    var qq: String = ""
    var phone: String = ""
    var vip_endtime: String = ""
    /**
     * Unlike the other Int properties, isaudition and isshare start at 1, so a fresh instance
     * reads as 1 for both.
     */
    var isaudition: Int = 1
    var use_share_count: String = ""
    var clock_ringing: String = ""
    var sleep_length: String = ""
    var sleep_level: String = ""
    var city: String = ""
    var sys_notice: String = ""
    var sleep_notice: String = ""
    var user_birthday: String = ""
    var vip_level: String = ""
    var isshare: Int = 1
    var start_sleep_timestamp: String = ""
}
