/*
 * Runs the popular-series fetch on Dispatchers.IO, so a caller on the main thread does not block.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPopularSeries(key: String): List<TmdbClient.TmdbShow> =
    withContext(Dispatchers.IO) {
        fetchPopularSeriesForKey(key)
    }
