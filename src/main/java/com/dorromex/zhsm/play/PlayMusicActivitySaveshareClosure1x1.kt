package com.dorromex.zhsm.play

import com.dorromex.zhsm.login.bean.MyInfo

// Result callback that ignores the returned user info.
internal object PlayMusicActivitySaveshareClosure1x1 : (MyInfo) -> Unit {
    override fun invoke(it: MyInfo) {}
}
