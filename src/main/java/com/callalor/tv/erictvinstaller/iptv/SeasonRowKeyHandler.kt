/*
 * Turns key events on one season row into true (consumed) or false (passed on), so Compose focus
 * search runs only for unhandled keys.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Swallows moves past the list ends and sideways moves; Enter/Center opens the episodes on key up.
internal class SeasonRowKeyHandler(
    private val isFirst: Boolean,
    private val isLast: Boolean,
    private val onEnterEpisodes: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        when {
            // Consuming Up on the first row stops focus leaving the list.
            event.key == Key.DirectionUp && isFirst -> true
            event.key == Key.DirectionDown && isLast -> true
            event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                // Opening only on KeyUp means key-down and repeated key-down events are consumed
                // without opening the episodes more than once.
                if (event.type == KeyEventType.KeyUp) onEnterEpisodes()
                true
            }
            event.key == Key.DirectionLeft || event.key == Key.DirectionRight -> true
            else -> false
        }
}
