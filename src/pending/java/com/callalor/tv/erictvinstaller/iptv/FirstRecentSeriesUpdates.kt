/*
 * Returns recent series update streams by handing the callback to resolveRecentSeriesUpdates.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun firstRecentSeriesUpdates(
    resolveRecentSeriesUpdatesCallback: suspend () -> List<XtreamStream>,
): List<XtreamStream> =
    resolveRecentSeriesUpdates(resolveRecentSeriesUpdatesCallback)
