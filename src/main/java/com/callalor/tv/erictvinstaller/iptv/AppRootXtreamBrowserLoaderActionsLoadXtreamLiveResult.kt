/*
 * Does the same as loadStreamsForLiveResult: it calls resolveLiveSpecialStreams with the category.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun AppRootXtreamBrowserLoaderActions.loadXtreamLiveResult(
    category: XtreamCategory
) = resolveLiveSpecialStreams(category)
