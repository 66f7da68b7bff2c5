/*
 * Passes the category straight to resolveLiveSpecialStreams and returns whatever it yields.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun AppRootXtreamBrowserLoaderActions.loadStreamsForLiveResult(
    category: XtreamCategory
) = resolveLiveSpecialStreams(category)
