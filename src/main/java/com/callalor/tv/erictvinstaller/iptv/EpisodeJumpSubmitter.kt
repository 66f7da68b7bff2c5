/*
 * Packages the episode-jump submit action as a no-argument function object, so it can be passed
 * wherever a () -> Unit is expected.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class EpisodeJumpSubmitter(
    private val episodeJumpValue: MutableState<String>,
    private val episodeJumpError: MutableState<String?>,
    private val episodes: List<XtreamSeriesEpisode>,
    private val allChooserEpisodes: List<XtreamSeriesEpisode>,
    private val episodesBySeason: Map<Int, List<XtreamSeriesEpisode>>,
    private val onSeasonSelected: (Int, Boolean) -> Unit,
    private val onEpisodeFocused: (XtreamSeriesEpisode) -> Unit,
    private val showEpisodeJumpPad: MutableState<Boolean>,
    private val episodeListFocusEnabled: MutableState<Boolean>,
    private val forcedEpisodeFocusId: MutableState<Int?>,
    private val pendingJumpFocusEpisodeId: MutableState<Int?>,
    private val focusedSeasonNumber: MutableIntState,
) : () -> Unit {
    /**
     * Forwards every captured value to submitEpisodeJump in constructor order; the lists and map
     * stay as they were when this object was built, while the MutableState holders give the call
     * the values current at invocation and let it change them.
     */
    override fun invoke() {
        submitEpisodeJump(
            episodeJumpValue,
            episodeJumpError,
            episodes,
            allChooserEpisodes,
            episodesBySeason,
            onSeasonSelected,
            onEpisodeFocused,
            showEpisodeJumpPad,
            episodeListFocusEnabled,
            forcedEpisodeFocusId,
            pendingJumpFocusEpisodeId,
            focusedSeasonNumber,
        )
    }
}
