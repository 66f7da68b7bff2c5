package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun returnFocusToSelectedSeason(
    selectedSeasonIndex: Int,
    seasonListState: LazyListState,
    seasonFocusRequestNonce: MutableIntState,
) {
    // A negative index skips the scroll, but the nonce is still bumped so the season list is still
    // asked to take focus.
    if (selectedSeasonIndex >= 0) {
        seasonListState.scrollToItem(selectedSeasonIndex)
    }
    delay(40)
    // Bumping the nonce asks the season list to take focus again.
    seasonFocusRequestNonce.intValue = seasonFocusRequestNonce.intValue + 1
}

/** Leaves the episode list for the selected season's row, which takes focus again. */
internal fun returnFocusToSelectedSeason(
    selectedSeason: Int,
    scope: CoroutineScope,
    episodeListFocusEnabled: MutableState<Boolean>,
    focusedSeasonNumber: MutableIntState,
    selectedSeasonIndex: Int,
    seasonListState: LazyListState,
    seasonFocusRequestNonce: MutableIntState,
) {
    episodeListFocusEnabled.value = false
    focusedSeasonNumber.intValue = selectedSeason
    scope.launch { returnFocusToSelectedSeason(selectedSeasonIndex, seasonListState, seasonFocusRequestNonce) }
}
