/*
 * Maps key events in the episode chooser to navigation callbacks, returning true to consume the
 * event. Back, Escape, Left and Right are consumed on both press and release, but their callbacks
 * fire only on KeyDown.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal fun handleEpisodeChooserKey(
    event: KeyEvent,
    onReturnToSeasons: () -> Unit,
    onAccessHeaderButtons: () -> Unit,
    isLast: Boolean,
    onWrapToFirst: () -> Unit,
    isFirst: Boolean,
    onWrapToLast: () -> Unit
): Boolean {
    return when {
        event.key == Key.Back || event.key == Key.Escape -> {
            // Acting only on KeyDown keeps a single press from firing the callback twice.
            if (event.type == KeyEventType.KeyDown) {
                onReturnToSeasons()
            }
            true
        }
        // Left is consumed without any action
        event.key == Key.DirectionLeft -> true
        event.key == Key.DirectionRight -> {
            if (event.type == KeyEventType.KeyDown) {
                onAccessHeaderButtons()
            }
            true
        }
        event.type == KeyEventType.KeyDown &&
            event.key == Key.DirectionDown &&
            isLast -> {
            onWrapToFirst()
            true
        }
        event.type == KeyEventType.KeyDown &&
            event.key == Key.DirectionUp &&
            isFirst -> {
            onWrapToLast()
            true
        }
        else -> false
    }
}
