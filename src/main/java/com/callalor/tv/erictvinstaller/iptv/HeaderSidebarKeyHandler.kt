/*
 * Key handler for a sidebar element placed above the group list. Every event starts as consumed,
 * and each branch opts out when it does not apply. Right and Down move focus to the group list at
 * the clamped selected index. Up moves focus to the header toggle only when a non-blank label and
 * a toggle callback exist. Left calls the exit callback on release.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Touches de la sidebar : Droite/Bas vont aux groupes, Haut au bascule d'en-tête, Gauche quitte la sidebar. */
class HeaderSidebarKeyHandler(
    private val groups: List<String>,
    private val selectedGroupIndex: Int,
    private val thisColumn: ColumnScope?,
    private val headerToggleLabel: String?,
    private val onHeaderToggle: ((Boolean) -> Unit)?,
    private val onSidebarExitLeft: (() -> Unit)?,
    private val hoveredGroupIndex: MutableState<Int>,
    private val groupFocusRequester: FocusRequester,
    private val sidebarHeaderToggleRequester: FocusRequester,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        var handled = true
        when {
            event.key == Key.DirectionRight -> {
                // Right is consumed even when there are no groups. Down, by contrast, passes
                // through when the list is empty.
                if (event.type == KeyEventType.KeyDown && groups.isNotEmpty()) {
                    // groups is non-empty here, so the clamp is valid: an index of -1 becomes 0.
                    hoveredGroupIndex.value = selectedGroupIndex.coerceIn(0, groups.lastIndex)
                    runCatching { groupFocusRequester.requestFocus() }
                }
            }
            event.key == Key.DirectionDown -> {
                if (groups.isNotEmpty()) {
                    if (event.type == KeyEventType.KeyDown) {
                        hoveredGroupIndex.value = selectedGroupIndex.coerceIn(0, groups.lastIndex)
                        runCatching { groupFocusRequester.requestFocus() }
                    }
                } else {
                    handled = false
                }
            }
            event.key == Key.DirectionUp -> {
                // Up stays consumed even when no toggle is shown, so focus never leaves upward
                // from here.
                if (event.type == KeyEventType.KeyDown &&
                    headerToggleLabel != null && headerToggleLabel.isNotBlank() && onHeaderToggle != null
                ) {
                    runCatching { sidebarHeaderToggleRequester.requestFocus() }
                }
            }
            // The exit fires on release. The matching press below is consumed only if an exit
            // callback exists, so both halves of the key are treated the same way.
            event.key == Key.DirectionLeft && event.type == KeyEventType.KeyUp -> {
                if (onSidebarExitLeft != null) onSidebarExitLeft.invoke() else handled = false
            }
            event.key == Key.DirectionLeft && event.type == KeyEventType.KeyDown -> {
                if (onSidebarExitLeft == null) handled = false
            }
            else -> handled = false
        }
        return handled
    }
}
