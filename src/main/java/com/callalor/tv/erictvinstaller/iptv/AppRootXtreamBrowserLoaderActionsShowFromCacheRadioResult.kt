/*
 * Calls the same resolveRadioSpecialStreams as the radio load functions, passing the category
 * through.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun AppRootXtreamBrowserLoaderActions.showFromCacheRadioResult(
    category: XtreamCategory
) = resolveRadioSpecialStreams(category)
