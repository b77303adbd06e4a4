/*
 * A data holder of six String properties, each empty by default.
 */
package com.dorromex.zhsm.vip.bean

class VipPrice {
    var id: String = ""
    var name: String = ""
    var price: String = ""
    var vip_time: String = ""
    var avg_price: String = ""
    var ot_price: String = ""
}
