/*
 * Deselect handler for one season. It switches episode list focus off, drops any forced episode
 * focus target and records this season as the focused one.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SeasonDeselectAction(
    private val season: XtreamSeriesSeason,
    private val episodeListFocusEnabled: MutableState<Boolean>,
    private val forcedEpisodeFocusId: MutableState<Int?>,
    private val focusedSeasonNumber: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        episodeListFocusEnabled.value = false
        forcedEpisodeFocusId.value = null
        focusedSeasonNumber.intValue = season.seasonNumber
    }
}
