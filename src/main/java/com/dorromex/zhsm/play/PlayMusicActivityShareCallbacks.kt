package com.dorromex.zhsm.play

import android.os.Handler
import android.util.Log
import com.alibaba.fastjson.JSON
import com.dorromex.social.config.PlatformType
import com.dorromex.zhsm.login.bean.MyInfo

// A share saved as [shareType]: "1" when it unlocks a locked track, "2" from the player's share button.
internal class ShareSaved(private val activity: PlayMusicActivity, private val shareType: String) : (PlatformType) -> kotlin.Unit {
    /**
     * Records a finished share for the track that is playing when the delayed task runs.
     */
    override fun invoke(it: PlatformType) {
        Log.e("--", JSON.toJSONString(it))
        val handler = Handler()
        // Runs 50 ms later on the thread that created the Handler; currentMusic is read then, not
        // when the share started.
        handler.postDelayed({
            activity.saveshare(
                activity.controller!!.currentMusic.id.toDouble().toInt().toString(),
                activity.classtype.toString(),
                shareType)
        }, 50)
    }
}

internal object ShareErrorLogged : (PlatformType, kotlin.Int, kotlin.String) -> kotlin.Unit {
    /**
     * Share failures are only logged; nothing is shown to the user.
     */
    override fun invoke(type: PlatformType, index: Int, message: String) {
        Log.e("--", message)
    }
}

internal object ShareCancelIgnored : (PlatformType) -> kotlin.Unit {
    override fun invoke(it: PlatformType) {
    }
}

// Result callback that ignores the returned user info.
internal object MyInfoIgnored : (MyInfo) -> Unit {
    override fun invoke(it: MyInfo) {}
}
