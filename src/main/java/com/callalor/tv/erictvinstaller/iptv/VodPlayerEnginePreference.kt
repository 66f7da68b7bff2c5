/*
 * Stores one boolean in the private iptv_prefs preferences that turns the Android VOD player
 * engine on or off. Reads go through PlayerEngineDeviceDefault.read together with a device
 * default, which the internal overload also accepts directly.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

object VodPlayerEnginePreference {
    const val KEY_ENABLED = "vod_player_android_enabled"

    private const val PREFS_NAME = "iptv_prefs"

    fun isEnabled(context: Context): Boolean {
        return isEnabled(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }

    internal fun isEnabled(
        prefs: SharedPreferences,
        deviceDefaultAndroid: Boolean = PlayerEngineDeviceDefault.androidByDefault
    ): Boolean {
        return PlayerEngineDeviceDefault.read(prefs, KEY_ENABLED, deviceDefaultAndroid)
    }

    /**
     * apply updates the in-memory preferences immediately and writes to disk in the background.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
