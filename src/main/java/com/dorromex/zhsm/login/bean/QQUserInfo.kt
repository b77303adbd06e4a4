/*
 * Holds a flat set of mutable String properties, each starting empty, so a fresh instance has no
 * nulls and unset values read as empty strings.
 */
package com.dorromex.zhsm.login.bean

class QQUserInfo() {

    /**
     * Values like ret and level stay text here, so callers compare them as strings.
     */
    var ret: String = ""
    var msg: String = ""
    var is_lost: String = ""
    var nickname: String = ""
    var gender: String = ""
    var gender_type: String = ""
    var province: String = ""
    var city: String = ""
    var year: String = ""
    var constellation: String = ""
    var figureurl: String = ""
    var figureurl_1: String = ""
    var figureurl_2: String = ""
    var figureurl_qq_1: String = ""
    var figureurl_qq_2: String = ""
    var figureurl_qq: String = ""
    var figureurl_type: String = ""
    var is_yellow_vip: String = ""
    var vip: String = ""
    var yellow_vip_leve: String = ""
    var level: String = ""
    var is_yellow_year_vip: String = ""
}
