/*
 * Selects one season. It lets the episode list take focus and records the season as focused, then
 * hands the callback the season number and true.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SeasonSelectAction(
    private val season: XtreamSeriesSeason,
    private val onSeasonSelected: (Int, Boolean) -> Unit,
    private val episodeListFocusEnabled: MutableState<Boolean>,
    private val focusedSeasonNumber: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        episodeListFocusEnabled.value = true
        focusedSeasonNumber.intValue = season.seasonNumber
        onSeasonSelected(season.seasonNumber, true)
    }
}
