/*
 * Fetches cached trending movies, turning any thrown exception into a failed Result.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

internal suspend fun trendingMoviesJob(apiKey: String, prefs: SharedPreferences): Result<List<TmdbClient.TmdbMovie>> = runCatching {
    HomeEngine.getCachedTrendingMovies(apiKey, prefs)
}
