/*
 * Asks TmdbClient for up to 18 popular series for the key.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun fetchPopularSeriesForKey(key: String): List<TmdbClient.TmdbShow> =
    TmdbClient.fetchPopularSeries(apiKey = key, max = 18)
