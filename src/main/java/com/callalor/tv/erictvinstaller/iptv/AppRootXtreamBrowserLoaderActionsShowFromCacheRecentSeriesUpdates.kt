/*
 * Takes no arguments and returns the result of resolveRecentSeriesUpdates directly.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun AppRootXtreamBrowserLoaderActions.showFromCacheRecentSeriesUpdates() =
    resolveRecentSeriesUpdates()
