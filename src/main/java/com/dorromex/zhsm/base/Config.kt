package com.dorromex.zhsm.base

import android.content.SharedPreferences

// The app's prefs holder. The fields have no JVM getters (@JvmField), so the explicit
// getSharedpreference() / getEditor() sit beside them for the callers that use that form.
object Config {
    @JvmField
    var sharedpreference: SharedPreferences? = null

    @JvmField
    var editor: SharedPreferences.Editor? = null

    // Key of the one-key phone auth SDK (placeholder, like the other app keys)
    const val ONE_KEY_AUTH_SECRET = "YOUR_ONE_KEY_AUTH_SECRET"

    fun getSharedpreference(): SharedPreferences? {
        return sharedpreference
    }

    fun getEditor(): SharedPreferences.Editor? {
        return editor
    }
}
