/*
 * Keeps now/next EPG data fresh for the rows on screen, refreshing every 5 seconds until the
 * coroutine is cancelled. The one-element array is a flag shared across runs: a paused run sets it
 * and returns at once, and the next run clears it and refreshes without the first wait. A row
 * update is signalled only when `shouldBumpEpgInlineVersion` approves it.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

internal suspend fun epgRefreshLoop(
    epgTickerPaused: Boolean,
    epgTickerResumePending: BooleanArray,
    streamListState: LazyListState,
    epgCache: EpgNowNextCache,
    epgStore: XmlTvEpgStore,
    currentStreamsState: State<List<XtreamStream>>,
    epgInlineVersionState: MutableState<Int>,
) {
    if (epgTickerPaused) {
        epgTickerResumePending[0] = true
        return
    }
    var immediateTick = epgTickerResumePending[0]
    epgTickerResumePending[0] = false
    while (true) {
        // A pending resume refreshes right away once; otherwise wait a full tick first.
        if (immediateTick) {
            immediateTick = false
        } else {
            delay(5_000L)
        }
        // A tick that lands during a scroll is skipped rather than retried, so the next attempt
        // comes a full 5 seconds later.
        if (!streamListState.isScrollInProgress) {
            val streams = currentStreamsState.value
            if (streams.isNotEmpty()) {
                val visibleStreams = visibleEpgRefreshWindow(
                    streams = streams,
                    firstVisibleIndex = streamListState.firstVisibleItemIndex,
                    visibleItemCount = streamListState.layoutInfo.visibleItemsInfo.size.coerceAtLeast(1),
                )
                if (visibleStreams.isNotEmpty()) {
                    val changed = epgCache.refreshVisible(visibleStreams, epgStore)
                    // Rows pick up new EPG data through the inline version counter.
                    if (shouldBumpEpgInlineVersion(changed, visibleStreams, epgCache)) {
                        val version = epgInlineVersionState.value
                        epgInlineVersionState.value = version + 1
                    }
                }
            }
        }
    }
}
