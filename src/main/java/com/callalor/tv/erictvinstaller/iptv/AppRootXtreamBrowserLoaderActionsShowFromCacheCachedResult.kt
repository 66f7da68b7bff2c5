/*
 * Passes the type and limit unchanged to readCachedStreamsOnly and returns its result.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun AppRootXtreamBrowserLoaderActions.showFromCacheCachedResult(
    type: ContentType,
    limit: Int
) = readCachedStreamsOnly(type, limit)
