package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * Rafraichit les programmes de la fenetre visible sans toucher a une chaine focalisee.
 * Attend la fin du scroll avant de lancer le rafraichissement.
 * La version inline est incrementee si shouldBumpEpgInlineVersion le demande.
 */
internal suspend fun refreshVisibleEpg(
    range: Pair<Int, Int>,
    streamListState: LazyListState,
    epgCache: EpgNowNextCache,
    epgStore: XmlTvEpgStore,
    currentStreams: State<List<XtreamStream>>,
    focusedItemIndex: MutableState<Int>,
    epgInlineVersion: MutableState<Int>
) {
    val (firstVisibleIndex, lastVisibleIndex) = range
    val streams = currentStreams.value

    // With no streams, return at once without waiting for scrolling to end.
    if (streams.isEmpty()) return

    // Polls every 80 ms; the range was read before this wait and is not re-read.
    while (streamListState.isScrollInProgress) {
        delay(80)
    }

    // An out-of-range focus index gives null, and then no stream is excluded.
    val focusedStreamId = streams.getOrNull(focusedItemIndex.value)?.id
    val visibleStreams = visibleEpgRefreshWindow(
        streams,
        firstVisibleIndex,
        lastVisibleIndex
    ).filter { stream ->
        focusedStreamId == null || stream.id != focusedStreamId
    }

    // Skips the cache call when only the focused stream was in the window.
    if (visibleStreams.isEmpty()) return

    val updated = epgCache.refreshVisible(visibleStreams, epgStore)

    if (updated.shouldBumpEpgInlineVersion(visibleStreams, epgCache)) {
        val nextVersion = epgInlineVersion.value + 1
        epgInlineVersion.value = nextVersion
    }
}
