package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * Attend 120 ms puis rafraichit l'EPG de la chaine a cet index.
 * La version inline est incrementee si le cache signale une mise a jour.
 */
internal suspend fun refreshEpgForStreamIndex(
    index: Int,
    streams: List<XtreamStream>,
    epgCache: EpgNowNextCache,
    epgStore: XmlTvEpgStore,
    latestEpgInlineVersionState: State<MutableState<Int>>
) {
    // If this coroutine is cancelled during these 120 ms, no refresh happens.
    delay(120L)
    // An index past the list end does nothing.
    val stream = streams.getOrNull(index) ?: return
    val visibleStreams = listOf(stream)
    if (epgCache.refreshVisible(visibleStreams, epgStore)) {
        val epgInlineVersion = latestEpgInlineVersionState.value
        // The counter only changes when the cache reports an update.
        epgInlineVersion.value += 1
    }
}
