/*
 * Keeps the timeshift player-engine choice in private shared preferences; reads defer to
 * PlayerEngineDeviceDefault.read with a device default, and writes use apply().
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

object TimeshiftPlayerEnginePreference {
    private const val PREFS_NAME = "iptv_prefs"

    /**
     * Preference: play timeshift streams with the Android player engine.
     */
    const val KEY_ENABLED = "player_engine_timeshift_android"

    fun isEnabled(context: Context): Boolean {
        return isEnabled(
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
        )
    }

    /**
     * The preferences and the default are parameters, so callers can pass them without a Context.
     */
    internal fun isEnabled(
        prefs: SharedPreferences,
        deviceDefaultAndroid: Boolean = PlayerEngineDeviceDefault.androidByDefault,
    ): Boolean {
        return PlayerEngineDeviceDefault.read(prefs, KEY_ENABLED, deviceDefaultAndroid)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // apply() writes to disk asynchronously, but reads from memory see the new value at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
