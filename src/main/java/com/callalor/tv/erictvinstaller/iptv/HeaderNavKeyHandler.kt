/*
 * Key handler for a header button. It forwards native key events, together with the season
 * selection and focus state it captured, to handleHeaderButtonNavigation and returns that
 * function's Boolean result.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope

internal class HeaderNavKeyHandler(
    private val showContinueHeaderButton: Boolean,
    private val selectedSeason: Int,
    private val scope: CoroutineScope,
    private val episodeListFocusEnabled: MutableState<Boolean>,
    private val focusedSeasonNumber: MutableIntState,
    private val selectedSeasonIndex: Int,
    private val seasonListState: LazyListState,
    private val seasonFocusRequestNonce: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // The ninth argument is true only when the continue button is hidden. The last argument is
        // false here, while HeaderNavLastKeyHandler passes true.
        return handleHeaderButtonNavigation(
            selectedSeason,
            scope,
            episodeListFocusEnabled,
            focusedSeasonNumber,
            selectedSeasonIndex,
            seasonListState,
            seasonFocusRequestNonce,
            event.nativeKeyEvent,
            !showContinueHeaderButton,
            false
        )
    }
}
