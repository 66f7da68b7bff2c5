/*
 * Turns key-down presses of the up and down arrows into animated scrolls of 84 pixels on a scroll
 * state, clamped to its range. It returns true only when it starts a scroll. At either end the
 * event stays unconsumed and can reach other handlers.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ScrollKeyHandler(
    private val bodyScroll: ScrollState,
    private val scope: CoroutineScope
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events act, so a press and its release do not scroll twice.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionDown -> {
                if (bodyScroll.value < bodyScroll.maxValue) {
                    // The animation runs in the given scope, so the handler returns before the
                    // animation ends.
                    scope.launch {
                        // The target is computed from the value at press time. Example: value 500
                        // with max 550 scrolls to 550, not 584.
                        bodyScroll.animateScrollTo(
                            (bodyScroll.value + 84)
                                .coerceAtMost(bodyScroll.maxValue)
                        )
                    }
                    true
                } else {
                    false
                }
            }
            Key.DirectionUp -> {
                if (bodyScroll.value > 0) {
                    scope.launch {
                        // Example: value 30 scrolls to 0 instead of −54.
                        bodyScroll.animateScrollTo(
                            (bodyScroll.value - 84)
                                .coerceAtLeast(0)
                        )
                    }
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
}
