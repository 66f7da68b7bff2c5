/*
 * Asks TmdbClient for up to 24 upcoming backdrop strings for the key.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun fetchUpcomingBackdropsForKey(key: String): List<String> =
    TmdbClient.fetchUpcomingBackdrops(apiKey = key, max = 24)
