/*
 * Returns the stream list from the supplied no-argument callback unchanged, adding no logic of its
 * own.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun resolveRecentSeriesUpdatesStep(
    resolveRecentSeriesUpdatesCallback: suspend () -> List<XtreamStream>,
): List<XtreamStream> = resolveRecentSeriesUpdatesCallback()
