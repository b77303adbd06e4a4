/*
 * Plain record pairing an id and a name, both strings starting empty.
 */
package com.dorromex.zhsm.sleep.bean

class Ring {

    var id: String = ""
    var name: String = ""
}
