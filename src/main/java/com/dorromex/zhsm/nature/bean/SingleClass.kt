/*
 * Describes one audio lesson. It is Serializable, so it can go into Intent extras or Bundles, and
 * playing is a mutable flag.
 */
package com.dorromex.zhsm.nature.bean

import java.io.Serializable

class SingleClass : Serializable {
    var id = ""
    var name = ""
    var image = ""
    var is_vip = ""
    var course_time = ""
    var ranking = ""
    var course_num = ""
    var views = ""
    var sound_url = ""
    var course_des = ""
    var audio_id = ""
    var playing=false
    var is_audition = ""
}
