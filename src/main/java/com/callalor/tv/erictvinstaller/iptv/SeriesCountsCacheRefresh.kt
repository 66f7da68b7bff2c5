/*
 * Stores a series' season and episode counts in the watched preferences on the IO dispatcher, but
 * only when there are seasons and a positive episode total.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshSeriesCountsCache(
    seasons: List<XtreamSeriesSeason>,
    totalEpisodesCount: Int,
    watchedPrefs: SharedPreferences,
    activePlaylistId: String,
    seriesId: Int,
) {
    // Zero or negative totals are never cached, so an empty result cannot overwrite counts saved
    // earlier.
    if (seasons.isEmpty() || totalEpisodesCount <= 0) return
    withContext(Dispatchers.IO) {
        writeSeriesCountsCache(
            watchedPrefs = watchedPrefs,
            activePlaylistId = activePlaylistId,
            seriesId = seriesId,
            seasons = seasons,
            totalEpisodesCount = totalEpisodesCount,
        )
    }
}
