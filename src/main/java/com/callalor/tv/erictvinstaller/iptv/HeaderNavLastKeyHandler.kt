/*
 * Key handler that sends native key events to handleHeaderButtonNavigation. Unlike
 * HeaderNavKeyHandler, it also takes the visibility of the latest-watched button into account.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope

internal class HeaderNavLastKeyHandler(
    private val showContinueHeaderButton: Boolean,
    private val showLatestWatchedHeaderButton: Boolean,
    private val selectedSeason: Int,
    private val scope: CoroutineScope,
    private val episodeListFocusEnabled: MutableState<Boolean>,
    private val focusedSeasonNumber: MutableIntState,
    private val selectedSeasonIndex: Int,
    private val seasonListState: LazyListState,
    private val seasonFocusRequestNonce: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // The ninth argument is true only when both the continue and latest-watched buttons are
        // hidden. Showing only latest-watched already makes it false. The last argument is true
        // here, while HeaderNavKeyHandler passes false.
        return handleHeaderButtonNavigation(
            selectedSeason,
            scope,
            episodeListFocusEnabled,
            focusedSeasonNumber,
            selectedSeasonIndex,
            seasonListState,
            seasonFocusRequestNonce,
            event.nativeKeyEvent,
            !showContinueHeaderButton && !showLatestWatchedHeaderButton,
            true
        )
    }
}
