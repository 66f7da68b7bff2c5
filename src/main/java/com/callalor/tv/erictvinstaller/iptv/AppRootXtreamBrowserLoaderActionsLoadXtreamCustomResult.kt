/*
 * Does the same as loadStreamsForCustomResult: it calls resolveMediaCustomStreams with the given
 * type and category.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun AppRootXtreamBrowserLoaderActions.loadXtreamCustomResult(
    type: ContentType,
    category: XtreamCategory
) = resolveMediaCustomStreams(type, category)
