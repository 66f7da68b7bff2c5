/*
 * Switches the radio pane to the category with id -20: loads it from cache, selects its index (0
 * if absent), resets radio focus, clears streams and moves to pane depth 1.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun appRootRadioSectionFocus(showXtreamFromCache: suspend (ContentType, Int?) -> XtreamCategory?, categories: List<XtreamCategory>, setSelectedCatIndex: (Int) -> Unit, playbackState: AppRootPlaybackUiState, setStreams: (List<XtreamStream>) -> Unit, setPaneDepth: (Int) -> Unit, groupFocusRequester: FocusRequester) {
    showXtreamFromCache(ContentType.RADIO, -20)
    setSelectedCatIndex(categories.indexOfFirst { it.id == -20 }.takeIf { index -> index >= 0 } ?: 0)
    playbackState.radioFocusIndex = 0
    setStreams(emptyList())
    setPaneDepth(1)
    // Waits 70 ms before asking for group focus, and any exception from requestFocus is ignored.
    delay(70L)
    try {
        groupFocusRequester.requestFocus()
    } catch (_: Throwable) {
    }
}
