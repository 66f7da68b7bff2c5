/*
 * Keeps per-title TMDB availability caches for movies and series as observable maps keyed by Int.
 * It also keeps integer counters that readers can watch to recompose.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

internal class StartupChooserTmdbAvailabilityState {
    val movieAvailCache = mutableStateMapOf<Int, TmdbCachedEntry>()
    val seriesAvailCache = mutableStateMapOf<Int, TmdbCachedEntry>()
    var movieAvailCacheVersion by mutableIntStateOf(0)
    var seriesAvailCacheVersion by mutableIntStateOf(0)
    var movieAvailabilityScanVersion by mutableIntStateOf(0)
    var seriesAvailabilityScanVersion by mutableIntStateOf(0)
}

@Composable
internal fun rememberStartupChooserTmdbAvailabilityState(
    providerKey: String,
    titleKey: String,
    yearKey: String,
    originalTitleKey: String,
    availCacheKey: String,
    dataRevision: Int,
    loadGeneration: Long,
    providerRevision: Long,
): StartupChooserTmdbAvailabilityState {
    // If any of the eight keys changes, a new empty instance replaces the old one. The caches are
    // then empty and every counter starts again at 0, so no entry carries over to another
    // provider, title or data revision.
    return remember(providerKey, titleKey, yearKey, originalTitleKey, availCacheKey, dataRevision, loadGeneration, providerRevision) {
        StartupChooserTmdbAvailabilityState()
    }
}
