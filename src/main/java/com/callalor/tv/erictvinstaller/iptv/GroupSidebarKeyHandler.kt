/*
 * Key handler for the sidebar header toggle, returning true when it consumes the event. Down moves
 * focus to the search button when onSearch exists, and to the group list at the selected index
 * otherwise. Up and Right are always consumed, so focus stays on the toggle. Left calls the exit
 * callback on key release and is consumed only when that callback exists. OK, Enter or numpad
 * Enter flips the toggle on key press and also consumes the release.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Touches du bascule d'en-tête de la sidebar : OK bascule, Bas va vers la recherche ou les groupes. */
class GroupSidebarKeyHandler(
    private val groups: List<String>,
    private val onSearch: (() -> Unit)?,
    private val thisRow: RowScope?,
    private val selectedGroupIndex: Int,
    private val onSidebarExitLeft: (() -> Unit)?,
    private val onHeaderToggle: (Boolean) -> Unit,
    private val headerToggleChecked: Boolean,
    private val sidebarSearchButtonRequester: FocusRequester,
    private val hoveredGroupIndex: MutableState<Int>,
    private val groupFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        var handled = false
        val isOk = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
        when {
            event.key == Key.DirectionDown -> {
                // With no groups and no search, Down is not consumed and default focus movement
                // applies. Otherwise both press and release are consumed, but only the press moves
                // focus.
                if (groups.isNotEmpty() || onSearch != null) {
                    if (event.type == KeyEventType.KeyDown) {
                        if (onSearch != null) {
                            // runCatching absorbs any exception from requestFocus, for example
                            // when the requester is not attached.
                            runCatching { sidebarSearchButtonRequester.requestFocus() }
                        } else {
                            // This branch runs only when onSearch is null, so groups is non-empty
                            // and lastIndex is at least 0. A stale selectedGroupIndex of 7 with 3
                            // groups hovers index 2.
                            hoveredGroupIndex.value = selectedGroupIndex.coerceIn(0, groups.lastIndex)
                            runCatching { groupFocusRequester.requestFocus() }.isSuccess
                        }
                    }
                    handled = true
                }
            }
            // Right is consumed without any action.
            event.key == Key.DirectionRight -> { handled = true }
            event.key == Key.DirectionLeft && event.type == KeyEventType.KeyUp -> {
                if (onSidebarExitLeft != null) {
                    onSidebarExitLeft.invoke()
                    handled = true
                }
            }
            event.key == Key.DirectionLeft && event.type == KeyEventType.KeyDown -> {
                handled = onSidebarExitLeft != null
            }
            event.key == Key.DirectionUp -> { handled = true }
            isOk && event.type == KeyEventType.KeyDown -> {
                // The callback receives the negation of the current checked value: a checked
                // toggle sends false.
                onHeaderToggle(!headerToggleChecked)
                handled = true
            }
            isOk && event.type == KeyEventType.KeyUp -> {
                handled = true
            }
        }
        return handled
    }
}
