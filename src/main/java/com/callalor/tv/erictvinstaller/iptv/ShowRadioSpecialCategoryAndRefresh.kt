/*
 * Shows the radio category with id -2000 from the cache, then runs the radio refresh callback once
 * that call has returned.
 */
package com.callalor.tv.erictvinstaller.iptv

suspend fun showRadioSpecialCategoryAndRefresh(
    showXtreamFromCache: suspend (ContentType, Int) -> XtreamCategory?,
    refreshCurrentRadioSpecialCategoryIfNeeded: suspend () -> Unit
) {
    // Negative ids select the app's special categories
    showXtreamFromCache(ContentType.RADIO, -2000)
    refreshCurrentRadioSpecialCategoryIfNeeded()
}
