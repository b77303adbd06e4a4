package com.dorromex.zhsm.play

import android.media.MediaPlayer

// Swallows every player error so the default completion handling is skipped.
class PlayMusicServiceOnCreateClosure internal constructor() : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        return true
    }
}
