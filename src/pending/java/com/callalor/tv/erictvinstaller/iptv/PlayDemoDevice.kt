/*
 * Extracts each saved Xtream playlist's server and lets TvBuild decide from that list whether the
 * device is locked to the Play demo.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.TvBuild

/**
 * Décide, via les prefs persistées, si l'appareil est verrouillé en démo Play Store.
 */
internal object PlayDemoDevice {
    /**
     * Null or blank JSON gives an empty list without calling the parser.
     */
    fun lineServersFromJson(rawPlaylistsJson: String?): List<String> =
        if (rawPlaylistsJson.isNullOrBlank()) emptyList()
        else XtreamPlaylists.parsePlaylistsJson(rawPlaylistsJson).map { it.server }

    fun demoOnlyFromJson(
        rawPlaylistsJson: String?,
        playStore: Boolean = false,
    ): Boolean {
        if (!playStore) return false
        return TvBuild.playDemoOnly(
            lineServers = lineServersFromJson(rawPlaylistsJson),
            playStore = playStore,
        )
    }

    // Toujours false hors build Play.
    fun demoOnly(
        prefs: SharedPreferences,
        playStore: Boolean = false,
    ): Boolean {
        if (!playStore) return false
        // A missing xtream_profiles_json preference arrives as null, and so as an empty server
        // list.
        return demoOnlyFromJson(prefs.getString("xtream_profiles_json", null), playStore)
    }
}
