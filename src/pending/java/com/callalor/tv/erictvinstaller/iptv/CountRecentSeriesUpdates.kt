package com.callalor.tv.erictvinstaller.iptv

/**
 * Résout les séries récemment mises à jour via [resolveRecentSeriesUpdates].
 */
suspend fun countRecentSeriesUpdates(
    resolveRecentSeriesUpdatesCallback: suspend () -> List<XtreamStream>,
): List<XtreamStream> = resolveRecentSeriesUpdates(resolveRecentSeriesUpdatesCallback)
