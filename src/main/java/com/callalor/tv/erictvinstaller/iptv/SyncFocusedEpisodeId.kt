/*
 * Keeps the focused episode id valid after the episode list changes; a null id is left alone.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal fun syncFocusedEpisodeId(
    episodes: List<XtreamSeriesEpisode>,
    selectedEpisode: XtreamSeriesEpisode?,
    focusedEpisodeId: MutableState<Int?>
) {
    val currentId = focusedEpisodeId.value ?: return
    if (episodes.none { it.id == currentId }) {
        // For example, if id 7 is gone and selected episode 3 is listed, the result is 3;
        // otherwise it is null.
        focusedEpisodeId.value = selectedEpisode
            ?.takeIf { current -> episodes.any { it.id == current.id } }
            ?.id
    }
}
