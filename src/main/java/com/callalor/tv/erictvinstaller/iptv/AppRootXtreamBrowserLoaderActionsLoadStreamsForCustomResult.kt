/*
 * Passes the type and category unchanged to resolveMediaCustomStreams and returns its result.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun AppRootXtreamBrowserLoaderActions.loadStreamsForCustomResult(
    type: ContentType,
    category: XtreamCategory
) = resolveMediaCustomStreams(type, category)
