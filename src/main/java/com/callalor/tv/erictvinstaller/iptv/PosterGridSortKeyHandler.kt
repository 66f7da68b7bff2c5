/*
 * Maps D-pad presses on this header button to focus moves, returning true to consume the key. Left
 * prefers sortButtonRequester when a sort callback exists and otherwise jumps to the group list.
 * Right goes to refreshButtonRequester when a refresh callback exists. Down tries
 * searchButtonDownRequester and then the group list, and up is swallowed. Only key-down events
 * move focus.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class PosterGridSortKeyHandler(
    private val onMediaSortModeSelected: ((MediaPosterSortMode) -> Unit)?,
    private val hoveredGroupIndex: MutableState<Int>,
    private val groups: List<String>,
    private val selectedGroupIndex: Int,
    private val sortButtonRequester: FocusRequester,
    private val groupFocusRequester: FocusRequester,
    private val refreshButtonRequester: FocusRequester,
    private val visibleOnRefresh: (() -> Unit)?,
    private val showGroups: Boolean,
    private val searchButtonDownRequester: FocusRequester?,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return when (keyEvent.key) {
            Key.DirectionLeft -> {
                when {
                    // Order matters: with a sort callback set, left never reaches the group list,
                    // even when groups are shown.
                    keyEvent.type == KeyEventType.KeyDown && onMediaSortModeSelected != null -> {
                        runCatching { sortButtonRequester.requestFocus() }
                        true
                    }
                    keyEvent.type == KeyEventType.KeyDown && showGroups && groups.isNotEmpty() -> {
                        hoveredGroupIndex.value = selectedGroupIndex.coerceIn(0, groups.lastIndex)
                        runCatching { groupFocusRequester.requestFocus() }
                        true
                    }
                    else -> true
                }
            }
            Key.DirectionRight -> {
                if (keyEvent.type == KeyEventType.KeyDown && visibleOnRefresh != null) {
                    runCatching { refreshButtonRequester.requestFocus() }
                }
                // Right is consumed whether or not focus moved, so focus cannot slip past this
                // button through the default search.
                true
            }
            Key.DirectionUp -> {
                true
            }
            Key.DirectionDown -> {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    var moved = searchButtonDownRequester?.let { requester ->
                        runCatching { requester.requestFocus() }.isSuccess
                    } ?: false
                    // Fall back to the group list when the button below cannot take focus.
                    if (!moved && showGroups && groups.isNotEmpty()) {
                        // Clamping keeps the hovered index valid; for example, a
                        // selectedGroupIndex of 9 with 4 groups becomes 3.
                        hoveredGroupIndex.value = selectedGroupIndex.coerceIn(0, groups.lastIndex)
                        moved = runCatching { groupFocusRequester.requestFocus() }.isSuccess
                    }
                    moved
                } else {
                    // On key-up, the result reports whether any down target exists, without moving
                    // focus.
                    searchButtonDownRequester != null || (showGroups && groups.isNotEmpty())
                }
            }
            else -> false
        }
    }
}
