/*
 * Reads and writes the "iptv_prefs" boolean that switches the replay player engine, with the
 * stored value resolved against a device default.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

object ReplayPlayerEnginePreference {
    private const val PREFS_NAME = "iptv_prefs"
    const val KEY_ENABLED = "player_engine_replay_android"

    fun isEnabled(context: Context): Boolean =
        isEnabled(
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
            PlayerEngineDeviceDefault.androidByDefault
        )

    /**
     * This overload takes prefs directly and passes them and the given default to
     * PlayerEngineDeviceDefault.read.
     */
    internal fun isEnabled(
        prefs: SharedPreferences,
        deviceDefaultAndroid: Boolean = PlayerEngineDeviceDefault.androidByDefault
    ): Boolean =
        PlayerEngineDeviceDefault.read(prefs, KEY_ENABLED, deviceDefaultAndroid)

    /**
     * Stores an explicit value under KEY_ENABLED, and apply() writes it asynchronously.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
