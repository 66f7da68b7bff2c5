/*
 * Moves focus left and right across a row of profile tiles, keeping the shared focused index in
 * step with each FocusRequester it asks for focus. At the first or last tile, a press calls the
 * previous-page or next-page callback instead, if one is given. Only key-down events are handled.
 * A held key at an edge is consumed but pages only once, because repeats skip the callback.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class StartupProfileSelectionRowKeyListener(
    private val onPagePrev: (() -> Unit)?,
    private val profileNavFocusRequesters: List<FocusRequester>,
    private val onPageNext: (() -> Unit)?,
    private val focusedProfileIndex: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val repeated = event.nativeKeyEvent.repeatCount > 0
        // An index of 0 or less counts as the left edge. Without onPagePrev, the press falls
        // through to the clamped move below and stays at 0.
        if (
            event.key == Key.DirectionLeft &&
            focusedProfileIndex.value <= 0 &&
            onPagePrev != null
        ) {
            if (!repeated) onPagePrev.invoke()
            return true
        }
        if (
            event.key == Key.DirectionRight &&
            focusedProfileIndex.value >= profileNavFocusRequesters.lastIndex &&
            onPageNext != null
        ) {
            if (!repeated) onPageNext.invoke()
            return true
        }
        // Example: with four tiles (lastIndex 3), Right from index 2 gives 3. Right from 3 with no
        // next-page callback is clamped and stays at 3.
        val target = when (event.key) {
            Key.DirectionLeft -> (focusedProfileIndex.value - 1).coerceAtLeast(0)
            Key.DirectionRight -> {
                (focusedProfileIndex.value + 1).coerceAtMost(profileNavFocusRequesters.lastIndex)
            }
            else -> return false
        }
        focusedProfileIndex.value = target
        // The index is stored first. If the lookup is out of range or the requester is not
        // attached, the throw is caught and ignored.
        runCatching { profileNavFocusRequesters[target].requestFocus() }
        return true
    }
}
