/*
 * Opens the episode chooser and preselects the resume episode, or the first episode when there is
 * none.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal fun openSeriesEpisodeChooser(
    openEpisodeChooserNonce: Int,
    resumeEpisode: XtreamSeriesEpisode?,
    firstEpisode: XtreamSeriesEpisode?,
    chooserSeason: MutableState<Int>,
    chooserEpisodeId: MutableState<Int?>,
    showEpisodeChooser: MutableState<Boolean>,
) {
    // A nonce of zero or less means no open was requested.
    if (openEpisodeChooserNonce <= 0) return
    val selected = resumeEpisode ?: firstEpisode
    // When both episodes are null, the season stays as it was (season 2 stays 2) and the episode
    // id is cleared.
    chooserSeason.value = selected?.season ?: chooserSeason.value
    chooserEpisodeId.value = selected?.id
    prepareInlineTrailerForExit()
    showEpisodeChooser.value = true
}
