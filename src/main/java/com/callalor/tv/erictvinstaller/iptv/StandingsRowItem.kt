/*
 * Draws one standings row in a lazy list. It turns the row's rank and its points, played, wins,
 * draws and losses into strings for SportsResultsStandingsRowLine.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

class StandingsRowItem(
    private val items: List<SportsResultsStandingsRow>,
    private val firstRowFocus: FocusRequester?,
) : @Composable (LazyItemScope, Int) -> Unit { @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Only the first row takes firstRowFocus, and placeholder is always false here.
        SportsResultsStandingsRowLine(
            rank = row.rank.toString(),
            team = row.team,
            values = listOf(row.points.toString(), row.played.toString(), row.wins.toString(), row.draws.toString(), row.losses.toString()),
            placeholder = false,
            focusRequester = if (index == 0) firstRowFocus else null
        )
    }
}
