/*
 * Handles KeyDown events for the series trailer row. Up and Down go first to a caller callback,
 * then to a focus requester, while Left and Right are trapped. Any KeyUp, and any key not listed,
 * returns false.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal fun ColumnScope.handleSeriesDirectTrailerKey(
    event: KeyEvent,
    onUpPressed: (() -> Boolean)? = null,
    upFocusRequester: FocusRequester? = null,
    onDownPressed: (() -> Boolean)? = null,
    downFocusRequester: FocusRequester? = null
): Boolean {
    if (event.type != KeyEventType.KeyDown) {
        return false
    }

    return when (event.key) {
        Key.DirectionUp -> when {
            // The callback's own result decides whether the event is consumed.
            onUpPressed != null -> onUpPressed()
            upFocusRequester != null -> {
                // A failed focus request is swallowed, yet the key still counts as handled.
                runCatching { upFocusRequester.requestFocus() }
                true
            }
            else -> false
        }
        Key.DirectionDown -> when {
            onDownPressed != null -> onDownPressed()
            downFocusRequester != null -> {
                runCatching { downFocusRequester.requestFocus() }
                true
            }
            else -> false
        }
        Key.DirectionLeft,
        Key.DirectionRight -> true
        else -> false
    }
}
