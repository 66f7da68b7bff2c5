/*
 * Decides, per key event, whether a home-row item consumes it: true means handled, false lets it
 * pass on. Checks run in a fixed order: long-press, then blocked left or right exits, then confirm
 * keys, which act only on key-up.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Clavier : OK / D-pad-centre. DOWN passe toujours (pas de surcouche verticale).
 */
internal class HomeRowItemKeyHandler(
    private val blockLeftExit: Boolean,
    private val blockRightExit: Boolean,
    private val clickEnabled: Boolean,
    private val onClick: (HomeEntry) -> Unit,
    private val item: HomeEntry,
    private val onLongClick: () -> Unit,
    private val longPressConsumed: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (handleLongPressKey(onLongClick, longPressConsumed, event.nativeKeyEvent)) return true
        if (blockLeftExit && event.key == Key.DirectionLeft) return true
        if (blockRightExit && event.key == Key.DirectionRight) return true
        if (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) {
            return when (event.type) {
                KeyEventType.KeyDown -> false
                KeyEventType.KeyUp -> {
                    // A confirm key-up is consumed even when clickEnabled is false; it then fires
                    // no click. Key-down returns false, so that half of the press passes on.
                    if (clickEnabled) onClick(item)
                    true
                }
                else -> false
            }
        }
        return false
    }
}
