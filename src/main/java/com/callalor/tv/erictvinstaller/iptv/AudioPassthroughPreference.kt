/*
 * Saves and reads one on/off setting in the "iptv_prefs" preferences file, and reads return false
 * until a value has been saved.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

object AudioPassthroughPreference {
    private const val PREFS_NAME = "iptv_prefs"
    private const val KEY_ENABLED = "audio_passthrough_51_enabled"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        // apply() changes the in-memory value at once and writes it to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
