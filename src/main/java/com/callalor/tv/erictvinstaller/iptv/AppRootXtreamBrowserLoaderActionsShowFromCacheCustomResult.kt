/*
 * Calls the same resolveMediaCustomStreams as the custom load functions, so results match for
 * equal inputs.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun AppRootXtreamBrowserLoaderActions.showFromCacheCustomResult(
    type: ContentType,
    category: XtreamCategory
) = resolveMediaCustomStreams(type, category)
