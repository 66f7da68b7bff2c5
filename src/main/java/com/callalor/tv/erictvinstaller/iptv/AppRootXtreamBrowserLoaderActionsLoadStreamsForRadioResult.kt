/*
 * Passes the category straight to resolveRadioSpecialStreams and returns whatever it yields.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun AppRootXtreamBrowserLoaderActions.loadStreamsForRadioResult(
    category: XtreamCategory
) = resolveRadioSpecialStreams(category)
