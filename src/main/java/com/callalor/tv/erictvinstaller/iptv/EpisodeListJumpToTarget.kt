/*
 * Moves focus onto one episode row and does nothing while list focus is off. A forced index of
 * zero or more wins over the selected one, so forced -1 with selected 3 targets row 3, and both
 * negative does nothing. Focus is asked for by incrementing episodeFocusRequestNonce, not by
 * calling a focus requester.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Scrolls to the forced (or else the selected) episode line and requests focus on it. */
internal suspend fun jumpEpisodeListToTarget(
    forcedEpisodeIndex: Int,
    selectedEpisodeIndex: Int,
    episodeListState: LazyListState,
    episodeListFocusEnabled: MutableState<Boolean>,
    episodeFocusRequestNonce: MutableIntState,
) {
    if (!episodeListFocusEnabled.value) {
        return
    }
    val targetIndex = forcedEpisodeIndex.takeIf { it >= 0 } ?: selectedEpisodeIndex
    if (targetIndex < 0) {
        return
    }
    episodeListState.scrollToItem(targetIndex)
    // Gives the scrolled row time to be laid out before focus is requested.
    delay(80)
    episodeFocusRequestNonce.intValue = episodeFocusRequestNonce.intValue + 1
}
