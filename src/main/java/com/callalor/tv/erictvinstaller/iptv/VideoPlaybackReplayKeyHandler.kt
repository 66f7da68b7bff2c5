/*
 * A key handler that restores replay fullscreen on a key-down of Center, Enter or NumPad Enter,
 * and consumes only those events. Key-up events and all other keys return false, so they keep
 * propagating.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class VideoPlaybackReplayKeyHandler(
    private val onRestoreReplayFullscreen: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionCenter,
            Key.Enter,
            Key.NumPadEnter -> {
                onRestoreReplayFullscreen()
                true
            }
            else -> false
        }
    }
}
