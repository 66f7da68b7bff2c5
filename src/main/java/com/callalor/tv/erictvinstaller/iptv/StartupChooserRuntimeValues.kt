/*
 * Groups startup chooser values, including SharedPreferences and TMDB cache keys, into a data
 * class with value equality.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

internal data class StartupChooserRuntimeValues(
    val hasConfiguredSubscription: Boolean,
    val lowRamFireTvStartupSafeMode: Boolean,
    val prefs: SharedPreferences,
    val tmdbAvailFingerprint: String,
    val tmdbMovieCacheKey: String,
    val tmdbSeriesCacheKey: String
)
