/*
 * Wraps returnFocusToSelectedSeason as a no-argument callback. It passes the selected season, its
 * index in the season list, the scroll state and the focus request counter so that focus can go
 * back to that season.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ReturnFocusToSelectedSeasonAction(
    private val selectedSeason: Int,
    private val scope: CoroutineScope,
    private val episodeListFocusEnabled: MutableState<Boolean>,
    private val focusedSeasonNumber: MutableIntState,
    private val selectedSeasonIndex: Int,
    private val seasonListState: LazyListState,
    private val seasonFocusRequestNonce: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The episode-list focus flag is passed along with the season state, so the called
        // function can change both together.
        returnFocusToSelectedSeason(
            selectedSeason,
            scope,
            episodeListFocusEnabled,
            focusedSeasonNumber,
            selectedSeasonIndex,
            seasonListState,
            seasonFocusRequestNonce
        )
    }
}
