/*
 * Holds one course's details together with its audio lessons. Every field defaults to an empty
 * value.
 */
package com.dorromex.zhsm.nature.bean

class ClassInfo {
    var course = Course()
    var audio = arrayListOf<SingleClass>()

    class Course {
        var id = ""
        var name = ""
        var image = ""
        var is_vip = ""
        var course_num = ""
        var course_des = ""
    }
}
