/*
 * Moves focus to the first episode of the current list. It calls focusEpisodeAtIndex with index 0
 * and passes along the shared focus, scroll and request-counter state that the function reads and
 * updates.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FocusFirstEpisodeAction(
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
        // Index 0 does not exist when episodes is empty, so that case depends entirely on how
        // focusEpisodeAtIndex treats it.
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
            0
        )
    }
}
