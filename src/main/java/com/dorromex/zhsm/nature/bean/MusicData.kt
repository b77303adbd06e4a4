/*
 * Holds one page of lessons plus the next_page value used to fetch more.
 */
package com.dorromex.zhsm.nature.bean

class MusicData {
    var next_page = ""
    var list = arrayListOf<SingleClass>()
}
