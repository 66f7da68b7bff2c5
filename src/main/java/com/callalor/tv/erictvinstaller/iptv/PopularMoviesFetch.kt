/*
 * Asks TmdbClient for up to 18 popular movies for the key.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun fetchPopularMoviesForKey(key: String): List<TmdbClient.TmdbMovie> =
    TmdbClient.fetchPopularMovies(apiKey = key, max = 18)
