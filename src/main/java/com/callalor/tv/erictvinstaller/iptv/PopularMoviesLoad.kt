/*
 * Runs the popular-movies fetch on Dispatchers.IO, so a caller on the main thread does not block.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPopularMovies(key: String): List<TmdbClient.TmdbMovie> =
    withContext(Dispatchers.IO) {
        fetchPopularMoviesForKey(key)
    }
