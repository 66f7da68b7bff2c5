/*
 * Renders one season row of a lazy list and works out its focus, selection and in-progress flags
 * from shared focus state. SeriesSeasonRow gets remembered focus and activate actions built on the
 * same MutableState holders. Season rows show focus or selection only while
 * episodeListFocusEnabled is false, which keeps season and episode focus apart.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SeasonItemContent(
    private val items: List<XtreamSeriesSeason>,
    private val seasonInProgressNumbers: Set<Int>,
    private val seasons: List<XtreamSeriesSeason>,
    private val selectedSeason: Int,
    private val onSeasonSelected: (Int, Boolean) -> Unit,
    private val episodeListFocusEnabled: MutableState<Boolean>,
    private val focusedSeasonNumber: MutableIntState,
    private val seasonFocusRequestNonce: MutableIntState,
    private val forcedEpisodeFocusId: MutableState<Int?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        val seasonNumber = season.seasonNumber
        val episodeCount = season.episodeCount
        val seasonFocusEnabled = episodeListFocusEnabled.value
        // Despite its name, seasonFocusEnabled holds the episode-list flag. Focus therefore needs
        // that flag false and this season's number equal to focusedSeasonNumber.
        val seasonFocused = !seasonFocusEnabled && season.seasonNumber == focusedSeasonNumber.intValue
        val seasonInProgress = seasonInProgressNumbers.contains(season.seasonNumber)
        val seasonFirst = index == 0
        val seasonLast = index == seasons.lastIndex
        // A season that is selected but not focused still shows as selected, but only while the
        // episode list lacks focus.
        val seasonSelected = season.seasonNumber == selectedSeason && !episodeListFocusEnabled.value
        SeriesSeasonRow(
            seasonNumber = seasonNumber,
            episodeCount = episodeCount,
            focused = seasonFocused,
            inProgress = seasonInProgress,
            isFirst = seasonFirst,
            isLast = seasonLast,
            isSelected = seasonSelected,
            selectionNonce = if (season.seasonNumber == selectedSeason) seasonFocusRequestNonce.intValue else 0,
            onFocus = remember(season) { SeasonDeselectAction(season, episodeListFocusEnabled, forcedEpisodeFocusId, focusedSeasonNumber) },
            onActivate = remember(season, onSeasonSelected) { SeasonSelectAction(season, onSeasonSelected, episodeListFocusEnabled, focusedSeasonNumber) }
        )
        // The 8dp gap sits inside each lazy item, after every row including the last.
        Spacer(Modifier.height(8.dp))
    }
}
