/*
 * Runs the trending movies and trending series fetches concurrently and returns only the series
 * outcome as a Result.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun prefetchTrendingTmdbJobs(
    apiKey: String,
    prefs: SharedPreferences,
): Result<List<TmdbClient.TmdbShow>> = coroutineScope {
    val moviesD = async { trendingMoviesJob(apiKey, prefs) }
    val seriesD = async {
        runCatching { HomeEngine.getCachedTrendingSeries(apiKey, prefs) }
    }
    // Awaited so that both jobs finish before returning; its value is dropped.
    moviesD.await()
    seriesD.await()
}
