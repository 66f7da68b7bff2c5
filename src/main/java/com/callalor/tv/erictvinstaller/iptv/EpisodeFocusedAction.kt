/*
 * Runs when an episode row gains focus. It releases a pending forced focus if that focus targeted
 * this episode, records the episode as focused, and then notifies the caller.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal class EpisodeFocusedAction(
    private val episode: XtreamSeriesEpisode,
    private val onEpisodeFocused: (XtreamSeriesEpisode) -> Unit,
    private val forcedEpisodeFocusIdState: MutableState<Int?>,
    private val focusedEpisodeId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        // The forced focus target has been reached, so release it
        if (forcedEpisodeFocusIdState.value == episode.id) {
            forcedEpisodeFocusIdState.value = null
        }
        // This is recorded whether or not a forced focus was pending.
        focusedEpisodeId.value = episode.id
        onEpisodeFocused(episode)
    }
}
