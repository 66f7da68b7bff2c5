/*
 * While the episode chooser is visible, moves its season and episode selection to the resume
 * episode.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal fun syncEpisodeChooserSelection(
    resumeEpisode: XtreamSeriesEpisode?,
    showEpisodeChooser: MutableState<Boolean>,
    chooserSeason: MutableState<Int>,
    chooserEpisodeId: MutableState<Int?>,
) {
    // Nothing changes when there is no resume episode or the chooser is hidden.
    val ep = resumeEpisode ?: return
    if (!showEpisodeChooser.value) return
    chooserSeason.value = ep.season
    chooserEpisodeId.value = ep.id
}
