/*
 * Adapts key events from the episode list to handleEpisodeListNavigation. Each instance captures
 * the screen's episode, season and focus state when it is built. The plain values, such as the
 * selected season, the indices and the selected episode, stay fixed until a new handler is
 * created. The MutableState and MutableIntState fields are shared with the UI, so the navigation
 * function can update them and the screen sees the change.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope

internal class EpisodeListKeyHandler(
    private val episodes: List<XtreamSeriesEpisode>,
    private val episodeListFocusEnabled: MutableState<Boolean>,
    private val selectedSeason: Int,
    private val scope: CoroutineScope,
    private val focusedSeasonNumber: MutableIntState,
    private val selectedSeasonIndex: Int,
    private val seasonListState: LazyListState,
    private val seasonFocusRequestNonce: MutableIntState,
    private val selectedEpisode: XtreamSeriesEpisode?,
    private val forcedEpisodeIndex: Int,
    private val selectedEpisodeIndex: Int,
    private val focusedEpisodeId: MutableState<Int?>,
    private val forcedEpisodeFocusIdState: MutableState<Int?>,
    private val onEpisodeFocused: (XtreamSeriesEpisode) -> Unit,
    private val episodeListState: LazyListState,
    private val episodeFocusRequestNonce: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // The handler passes on the underlying Android key event instead of the Compose wrapper.
        // The Boolean from the navigation function is returned unchanged.
        return handleEpisodeListNavigation(
            episodes,
            episodeListFocusEnabled,
            selectedSeason,
            scope,
            focusedSeasonNumber,
            selectedSeasonIndex,
            seasonListState,
            seasonFocusRequestNonce,
            selectedEpisode,
            forcedEpisodeIndex,
            selectedEpisodeIndex,
            focusedEpisodeId,
            forcedEpisodeFocusIdState,
            onEpisodeFocused,
            episodeListState,
            episodeFocusRequestNonce,
            event.nativeKeyEvent
        )
    }
}
