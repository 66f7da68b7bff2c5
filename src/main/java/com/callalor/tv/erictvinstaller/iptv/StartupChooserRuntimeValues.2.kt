/*
 * Computes the values the startup chooser needs at runtime: whether a subscription counts as
 * configured, a low-power device flag, the private "iptv_prefs" preferences and three TMDB
 * availability cache keys. Each value is wrapped in remember, so it is recomputed only when its
 * listed inputs change.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun rememberStartupChooserRuntimeValues(
    context: Context,
    providers: List<XtreamPlaylist>,
    firstLaunchStartupFlow: Boolean,
    providerKey: String,
    titleKey: String,
    yearKey: String,
    originalTitleKey: String,
): StartupChooserRuntimeValues {
    val hasCredentials = remember(providers, firstLaunchStartupFlow) {
        // On the first-launch flow this is true even with no providers; otherwise at least one
        // provider needs server, username and password all non-blank, so a provider missing only
        // its password does not count.
        firstLaunchStartupFlow || providers.any { it.server.isNotBlank() && it.username.isNotBlank() && it.password.isNotBlank() }
    }
    // Keyless remember, so the device check runs once for as long as this call stays in the
    // composition.
    val shouldMinimizeStartupCatalogsForLowPowerDevice = remember { DeviceProfile.isLowPowerStartupBox() }
    val prefs = remember { context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE) }
    // Cache key over the provider and the trimmed title, year and original title.
    val availCacheKey = remember(providerKey, titleKey, yearKey, originalTitleKey) {
        // Because of the trim, " Heat " and "Heat" hash to the same key.
        sha256Hex("tmdb_avail_match_v8|$providerKey|${titleKey.trim()}|${yearKey.trim()}|${originalTitleKey.trim()}")
    }
    // Depends only on providerKey, so every title from one provider shares the same movie and
    // series keys.
    val availMoviesKey = remember(providerKey) { "tmdb_avail_movies_$providerKey" }
    val availSeriesKey = remember(providerKey) { "tmdb_avail_series_$providerKey" }

    return StartupChooserRuntimeValues(
        hasConfiguredSubscription = hasCredentials,
        lowRamFireTvStartupSafeMode = shouldMinimizeStartupCatalogsForLowPowerDevice,
        prefs = prefs,
        tmdbAvailFingerprint = availCacheKey,
        tmdbMovieCacheKey = availMoviesKey,
        tmdbSeriesCacheKey = availSeriesKey,
    )
}
