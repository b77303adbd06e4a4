/*
 * Holds a city's id and name as strings, both starting empty.
 */
package com.dorromex.zhsm.my.bean

class City {

    var id: String = ""
    var name: String = ""


}
