package com.dorromex.zhsm.nature

import android.os.Handler
import android.os.Message

class NatureActivityOnCreateClosure9 : Handler() {

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)

        when (msg.what) {
        }

        when (msg.what) {
        }
    }
}
