/*
 * Does the same as loadStreamsForRadioResult: it calls resolveRadioSpecialStreams with the
 * category.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun AppRootXtreamBrowserLoaderActions.loadXtreamRadioResult(
    category: XtreamCategory
) = resolveRadioSpecialStreams(category)
