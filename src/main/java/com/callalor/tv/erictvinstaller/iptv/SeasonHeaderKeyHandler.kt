/*
 * Key handler for the seasons header button. It forwards every event, as its underlying native
 * Android KeyEvent, to handleHeaderButtonNavigation, together with the season, scope and focus
 * state it was built with.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope

internal class SeasonHeaderKeyHandler(
    private val selectedSeason: Int,
    private val scope: CoroutineScope,
    private val episodeListFocusEnabled: MutableState<Boolean>,
    private val focusedSeasonNumber: MutableIntState,
    private val selectedSeasonIndex: Int,
    private val seasonListState: LazyListState,
    private val seasonFocusRequestNonce: MutableIntState,
) : (KeyEvent) -> Boolean {
    /**
     * Passing isSeasonsEntry true and isPlayEntry false tells the shared navigation function which
     * header entry sent the key. The Boolean it returns is passed on unchanged as whether the key
     * was consumed.
     */
    override fun invoke(event: KeyEvent): Boolean =
        handleHeaderButtonNavigation(
            selectedSeason = selectedSeason,
            scope = scope,
            episodeListFocusEnabled = episodeListFocusEnabled,
            focusedSeasonNumber = focusedSeasonNumber,
            selectedSeasonIndex = selectedSeasonIndex,
            seasonListState = seasonListState,
            seasonFocusRequestNonce = seasonFocusRequestNonce,
            nativeEvent = event.nativeKeyEvent,
            isSeasonsEntry = true,
            isPlayEntry = false,
        )
}
