/*
 * Passes the content type to resolveNewStreams and returns its result without any further
 * processing.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun AppRootXtreamBrowserLoaderActions.showFromCacheDisplayNewStreams(
    type: ContentType
) = resolveNewStreams(type)
