/*
 * Maps a key event to a consumed flag: invoke forwards to a private extension that checks the key
 * and the event type, and calls onOpenChannel and returns true only on a match.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Ouvre la chaine quand Centre, Entree ou Entree du pave numerique est relache (key-up).
 */
class TvGlobalGuideRowKeyHandler(
    private val onOpenChannel: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = event.handleNativeKeyEvent()

    private fun KeyEvent.handleNativeKeyEvent(): Boolean
    {
        val isOpenKey = key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter

        // Key-down events of these keys, auto-repeats included, return false, so onOpenChannel
        // runs only on release.
        return if (isOpenKey && type == KeyEventType.KeyUp) {
            onOpenChannel()
            true
        } else {
            false
        }
    }
}
