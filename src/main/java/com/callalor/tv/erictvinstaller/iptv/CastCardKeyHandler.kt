/*
 * Handles directional keys on a cast card, acting only on key-down events. Vertical keys first try
 * an optional caller callback, then the focus manager, then an optional fallback focus requester.
 * Horizontal keys are consumed only at the row edges, so focus cannot move past either end of the
 * row.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class CastCardKeyHandler(
    private val onDownPressed: (() -> Boolean)?,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val downFocusRequester: androidx.compose.ui.focus.FocusRequester?,
    private val onUpPressed: (() -> Boolean)?,
    private val upFocusRequester: androidx.compose.ui.focus.FocusRequester?,
    private val isFirstInRow: Boolean,
    private val isLastInRow: Boolean,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // Key-up and other event types return false and stay unhandled.
        if (event.type != androidx.compose.ui.input.key.KeyEventType.KeyDown) return false
        return when (event.key) {
            androidx.compose.ui.input.key.Key.DirectionDown -> {
                // A non-null callback's Boolean is returned as is, and focus moves Down only when
                // there is no callback; for example, a callback returning false leaves the event
                // unhandled with no focus move.
                onDownPressed?.invoke() ?: focusManager.moveFocus(androidx.compose.ui.focus.FocusDirection.Down).let { moved ->
                    if (!moved) {
                        // If the focus manager found no target below, the fallback requester is
                        // asked instead, and runCatching keeps its failure from escaping.
                        downFocusRequester?.let { requester ->
                            runCatching { requester.requestFocus() }
                        }
                    }
                    // Consumed whether or not focus moved, so the key does not reach other
                    // handlers.
                    true
                }
            }

            androidx.compose.ui.input.key.Key.DirectionUp -> {
                // Mirrors the Down branch, using the up callback and requester.
                onUpPressed?.invoke() ?: focusManager.moveFocus(androidx.compose.ui.focus.FocusDirection.Up).let { moved ->
                    if (!moved) {
                        upFocusRequester?.let { requester ->
                            runCatching { requester.requestFocus() }
                        }
                    }
                    true
                }
            }

            // Consumed only on the first card, which stops focus at the row start; elsewhere it
            // passes on.
            androidx.compose.ui.input.key.Key.DirectionLeft -> isFirstInRow
            // Consumed only on the last card, which stops focus at the row end.
            androidx.compose.ui.input.key.Key.DirectionRight -> isLastInRow
            else -> false
        }
    }
}
