/*
 * Calls the same resolveLiveSpecialStreams as the live load functions, passing the category
 * through.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun AppRootXtreamBrowserLoaderActions.showFromCacheLiveResult(
    category: XtreamCategory
) = resolveLiveSpecialStreams(category)
