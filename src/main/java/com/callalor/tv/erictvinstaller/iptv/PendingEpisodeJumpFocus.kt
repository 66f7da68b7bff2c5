/*
 * Completes a pending jump to an episode id. It resolves the id to a list position, turns list
 * focus on, marks the episode as the forced focus target, scrolls there and bumps the focus nonce
 * twice.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Scrolls to the pending jump target and requests focus on it twice, 120 ms apart. */
internal suspend fun focusPendingEpisodeJump(
    episodes: List<XtreamSeriesEpisode>,
    episodeListState: LazyListState,
    pendingJumpFocusEpisodeId: MutableState<Int?>,
    episodeListFocusEnabled: MutableState<Boolean>,
    forcedEpisodeFocusId: MutableState<Int?>,
    episodeFocusRequestNonce: MutableIntState,
) {
    val targetId = pendingJumpFocusEpisodeId.value ?: return
    val targetIndex = episodes.indexOfFirst { it.id == targetId }
    // An id missing from episodes leaves the pending value set, so a later call with a newer list
    // can still complete the jump.
    if (targetIndex < 0) {
        return
    }
    episodeListFocusEnabled.value = true
    forcedEpisodeFocusId.value = targetId
    episodeListState.scrollToItem(targetIndex)
    delay(120)
    episodeFocusRequestNonce.intValue = episodeFocusRequestNonce.intValue + 1
    delay(120)
    episodeFocusRequestNonce.intValue = episodeFocusRequestNonce.intValue + 1
    // Cleared only after both focus requests, so each pending jump is consumed once.
    pendingJumpFocusEpisodeId.value = null
}
