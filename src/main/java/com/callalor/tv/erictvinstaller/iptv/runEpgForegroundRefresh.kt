/*
 * Ensures XMLTV is loaded, then sets the refresh token to the current time so that observers of
 * that state see a new value.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal suspend fun runEpgForegroundRefresh(
    ensureXmltvLoadedForForegroundEntry: suspend () -> Unit,
    epgForegroundRefreshToken: MutableState<Long>,
) {
    ensureXmltvLoadedForForegroundEntry()
    epgForegroundRefreshToken.value = System.currentTimeMillis()
}
