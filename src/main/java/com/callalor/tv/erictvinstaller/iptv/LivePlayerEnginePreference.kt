package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent preference for the Live player engine (VLC vs Android player).
 *
 * When no value is stored, the device default from [PlayerEngineDeviceDefault] applies.
 */
object LivePlayerEnginePreference {

    private const val PREFS_NAME = "iptv_prefs"
    /**
     * Stored true selects the Android player and false selects VLC; with the key absent, reads
     * fall back to the device default.
     */
    const val KEY_ENABLED = "live_player_android_enabled"

    /**
     * Reads the shared "iptv_prefs" file, so a value written by setEnabled is seen here.
     */
    fun isEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return isEnabled(prefs)
    }

    /**
     * Reads the stored value from [prefs], falling back to [deviceDefaultAndroid]
     * when nothing is stored.
     */
    internal fun isEnabled(prefs: SharedPreferences, deviceDefaultAndroid: Boolean = PlayerEngineDeviceDefault.androidByDefault): Boolean =
        PlayerEngineDeviceDefault.read(prefs, KEY_ENABLED, deviceDefaultAndroid)

    /**
     * apply() updates the in-memory value at once and writes to disk in the background.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
