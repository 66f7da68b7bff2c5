/*
 * Builds the report line telling, for live, films, replay and timeshift, whether the Android
 * player engine is active. Each flag comes from its own preference object, and value marks it as
 * the device default when no preference is saved under that key.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/** Render player engine preferences in the troubleshooting report. */
object DiagnosticEngineSettings {

    /** Appended when no preference has been saved and the device default decides. */
    const val DEVICE_DEFAULT_SUFFIX = " (defaut du boitier)"

    /**
     * The suffix depends only on whether the key exists, not on its value: active true with no
     * saved key gives "true (defaut du boitier)".
     */
    fun value(prefs: SharedPreferences, key: String, active: Boolean): String =
        active.toString() + if (prefs.contains(key)) "" else DEVICE_DEFAULT_SUFFIX

    fun line(
        prefs: SharedPreferences,
        deviceDefaultAndroid: Boolean = PlayerEngineDeviceDefault.androidByDefault,
    ): String =
        "direct Android = " +
            value(
                prefs,
                "live_player_android_enabled",
                LivePlayerEnginePreference.isEnabled(prefs, deviceDefaultAndroid),
            ) +
            " · films Android = " +
            value(
                prefs,
                "vod_player_android_enabled",
                VodPlayerEnginePreference.isEnabled(prefs, deviceDefaultAndroid),
            ) +
            " · replay Android = " +
            value(
                prefs,
                "player_engine_replay_android",
                ReplayPlayerEnginePreference.isEnabled(prefs, deviceDefaultAndroid),
            ) +
            " · timeshift Android = " +
            value(
                prefs,
                "player_engine_timeshift_android",
                TimeshiftPlayerEnginePreference.isEnabled(prefs, deviceDefaultAndroid),
            )
}
