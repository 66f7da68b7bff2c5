/*
 * Moves focus to the final episode of the current list. It calls focusEpisodeAtIndex with the last
 * index and passes along the shared focus, scroll and request-counter state that the function
 * reads and updates.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FocusLastEpisodeAction(
    private val episodes: List<XtreamSeriesEpisode>,
    private val onEpisodeFocused: (XtreamSeriesEpisode) -> Unit,
    private val scope: CoroutineScope,
    private val episodeListFocusEnabled: MutableState<Boolean>,
    private val forcedEpisodeFocusIdState: MutableState<Int?>,
    private val focusedEpisodeId: MutableState<Int?>,
    private val focusedSeasonNumber: MutableIntState,
    private val episodeListState: LazyListState,
    private val episodeFocusRequestNonce: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // lastIndex is size minus one. A list of 12 episodes therefore targets index 11, and an
        // empty list gives -1, which is left to focusEpisodeAtIndex.
        focusEpisodeAtIndex(
            episodes,
            onEpisodeFocused,
            scope,
            episodeListFocusEnabled,
            forcedEpisodeFocusIdState,
            focusedEpisodeId,
            focusedSeasonNumber,
            episodeListState,
            episodeFocusRequestNonce,
            episodes.lastIndex
        )
    }
}
