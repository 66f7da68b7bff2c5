package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun focusEpisodeAtIndex(
    episodeListState: LazyListState,
    index: Int,
    episodeFocusRequestNonce: MutableIntState,
) {
    val visible = episodeListState.layoutInfo.visibleItemsInfo.any { it.index == index }
    if (!visible) {
        // An empty visible list counts as 1 row, so the offset still becomes 1.
        val step = episodeListState.layoutInfo.visibleItemsInfo.size.coerceAtLeast(1)
        // With 8 visible rows, 8/2=4 is capped to 3, so index 10 scrolls to 7. Index 1 scrolls to
        // 0.
        val startIndex = (index - (step / 2).coerceIn(1, 3)).coerceAtLeast(0)
        // Scroll so the target sits a few rows below the top, then give the list time to lay out before requesting focus.
        episodeListState.scrollToItem(startIndex)
        delay(60)
    }
    // The nonce changes on every call, even when the same index is focused twice.
    episodeFocusRequestNonce.intValue += 1
}

/**
 * Focuses the episode at [index] of the list (nothing if there is none): the list takes focus with
 * that episode forced, then scrolls to it and asks its card for focus.
 */
internal fun focusEpisodeAtIndex(
    episodes: List<XtreamSeriesEpisode>,
    onEpisodeFocused: (XtreamSeriesEpisode) -> Unit,
    scope: CoroutineScope,
    episodeListFocusEnabled: MutableState<Boolean>,
    forcedEpisodeFocusIdState: MutableState<Int?>,
    focusedEpisodeId: MutableState<Int?>,
    focusedSeasonNumber: MutableIntState,
    episodeListState: LazyListState,
    episodeFocusRequestNonce: MutableIntState,
    index: Int,
) {
    val episode = episodes.getOrNull(index) ?: return
    episodeListFocusEnabled.value = true
    forcedEpisodeFocusIdState.value = episode.id
    focusedEpisodeId.value = episode.id
    focusedSeasonNumber.intValue = episode.season
    onEpisodeFocused(episode)
    scope.launch { focusEpisodeAtIndex(episodeListState, index, episodeFocusRequestNonce) }
}
