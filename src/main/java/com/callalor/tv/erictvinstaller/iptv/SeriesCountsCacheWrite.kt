/*
 * Saves a series' season count and episode total to SeriesCountsCache, keyed by playlist and
 * series id.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

internal fun writeSeriesCountsCache(
    watchedPrefs: SharedPreferences,
    activePlaylistId: String,
    seriesId: Int,
    seasons: List<XtreamSeriesSeason>,
    totalEpisodesCount: Int,
) {
    // Any exception from the write is dropped here, so callers never see a failure.
    runCatching {
        SeriesCountsCache.put(
            watchedPrefs,
            activePlaylistId,
            seriesId,
            seasons.size,
            totalEpisodesCount,
        )
    }
}
