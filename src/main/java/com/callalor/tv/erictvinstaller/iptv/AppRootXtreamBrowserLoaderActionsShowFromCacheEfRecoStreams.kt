/*
 * Passes the content type to resolveEfReco and returns its result without changing it.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun AppRootXtreamBrowserLoaderActions.showFromCacheEfRecoStreams(
    type: ContentType
) = resolveEfReco(type)
