/*
 * After an XMLTV sync, this makes sure XMLTV is loaded, empties both EPG caches, and then sets the
 * refresh token to the current time. It does nothing when the sync time is zero or negative, or
 * when no API can be built.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal suspend fun refreshEpgAfterXmltvSync(
    xmltvUiSyncMs: Long,
    buildApiOrNull: () -> XtreamApi?,
    ensureXmltvLoadedForForegroundEntry: suspend () -> Unit,
    hoveredEpgCache: HoveredEpgCache,
    epgNowNextCache: EpgNowNextCache,
    epgForegroundRefreshToken: MutableState<Long>
) {
    if (xmltvUiSyncMs <= 0L) return
    if (buildApiOrNull() == null) return
    ensureXmltvLoadedForForegroundEntry()
    hoveredEpgCache.clear()
    epgNowNextCache.clear()
    // Déclenche le rafraîchissement EPG une fois XMLTV prêt.
    epgForegroundRefreshToken.value = System.currentTimeMillis()
}
