/*
 * Decides where D-pad presses on this header button send focus, returning true to consume the key.
 * Right goes to searchButtonRequester, left to the group list, and down to sortButtonDownRequester
 * with the group list as fallback; up is swallowed. Before any jump to the groups, the selected
 * group is written into the shared hoveredGroupIndex, so the list opens on it.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class PosterGridSearchKeyHandler(
    private val searchButtonRequester: FocusRequester,
    private val sortButtonDownRequester: FocusRequester?,
    private val groupFocusRequester: FocusRequester,
    private val hoveredGroupIndex: MutableState<Int>,
    private val groups: List<String>,
    private val selectedGroupIndex: Int,
    private val onSearch: (() -> Unit)?,
    private val showGroups: Boolean,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return when (keyEvent.key) {
            Key.DirectionRight -> {
                when {
                    keyEvent.type == KeyEventType.KeyDown && onSearch != null -> {
                        runCatching { searchButtonRequester.requestFocus() }
                        true
                    }
                    else -> true
                }
            }
            Key.DirectionLeft -> {
                if (keyEvent.type == KeyEventType.KeyDown && showGroups && groups.isNotEmpty()) {
                    // The isNotEmpty check guards coerceIn, which throws when lastIndex is -1. For
                    // example, a selectedGroupIndex of 7 with 5 groups gives 4, and -1 gives 0.
                    hoveredGroupIndex.value = selectedGroupIndex.coerceIn(0, groups.lastIndex)
                    runCatching { groupFocusRequester.requestFocus() }
                }
                true
            }
            Key.DirectionDown -> {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // isSuccess only means requestFocus did not throw, and a null requester counts
                    // as not moved.
                    var moved = sortButtonDownRequester?.let { requester ->
                        runCatching { requester.requestFocus() }.isSuccess
                    } ?: false
                    // Fall back to the group list when the button below cannot take focus.
                    if (!moved && showGroups && groups.isNotEmpty()) {
                        hoveredGroupIndex.value = selectedGroupIndex.coerceIn(0, groups.lastIndex)
                        moved = runCatching { groupFocusRequester.requestFocus() }.isSuccess
                    }
                    moved
                } else {
                    // Key-up is consumed when either target exists, matching what key-down would
                    // have tried, without moving focus.
                    sortButtonDownRequester != null || (showGroups && groups.isNotEmpty())
                }
            }
            Key.DirectionUp -> {
                true
            }
            else -> false
        }
    }
}
