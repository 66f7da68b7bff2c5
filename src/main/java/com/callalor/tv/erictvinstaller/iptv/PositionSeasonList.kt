/*
 * Scrolls the season list to the selected season only once, then increments the focus-request
 * nonce so anything keyed on it sees a change.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun positionSeasonList(
    selectedSeasonIndex: Int,
    seasonListState: LazyListState,
    initialSeasonPositioned: MutableState<Boolean>,
    seasonFocusRequestNonce: MutableIntState
) {
    // A negative index leaves the flag unset, so a later call retries.
    if (!initialSeasonPositioned.value && selectedSeasonIndex >= 0) {
        seasonListState.scrollToItem(selectedSeasonIndex)
        seasonFocusRequestNonce.intValue += 1
        initialSeasonPositioned.value = true
    }
}
