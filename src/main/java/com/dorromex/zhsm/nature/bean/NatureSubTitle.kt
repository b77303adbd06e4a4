package com.dorromex.zhsm.nature.bean

// A nature-sound category. Callers read it as getCate_name() / getId(), so the fields
// are plain JVM fields (fastjson fills them) with those getters written out.
class NatureSubTitle {
    @JvmField
    var id: String = ""

    @JvmField
    var cate_name: String = ""

    fun getId(): String {
        return id
    }

    fun getCate_name(): String {
        return cate_name
    }
}
