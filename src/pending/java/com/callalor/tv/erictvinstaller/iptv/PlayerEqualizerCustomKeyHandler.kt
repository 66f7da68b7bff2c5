/*
 * Remote-control key handler for the custom equalizer editor. Assistant and search keys are
 * swallowed for every event type, while all other keys act only on KeyDown. Left and right move
 * selectedIndex within 0..controlCount-1, and up/down and page up/down change the selected band in
 * draft through adjustBand. Confirm keys pass the current draft to onApply. The selection and
 * draft states belong to the caller, so the handler keeps nothing of its own. Returning true
 * consumes the event, and false lets it propagate.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Télécommande : gauche/droite = bande, haut/bas = gain, Page haut/bas = ±1 dB, OK = appliquer. Sans lambda capturante. */
internal class PlayerEqualizerCustomKeyHandler(
    private val onBack: () -> Unit,
    private val controlCount: Int,
    private val onApply: (VlcEqProfile) -> Unit,
    private val selectedIndex: MutableIntState,
    private val frequencies: List<Float>,
    private val draft: MutableState<VlcEqProfile>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val keyCode = event.nativeKeyEvent.keyCode
        // Checked before the event-type test so that both press and release of these keys are
        // consumed.
        if (keyCode == NativeKeyEvent.KEYCODE_SEARCH ||
            keyCode == NativeKeyEvent.KEYCODE_ASSIST ||
            keyCode == NativeKeyEvent.KEYCODE_VOICE_ASSIST
        ) {
            return true
        }
        // Key-up events of the other keys are not consumed.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Back -> {
                onBack()
                true
            }
            Key.DirectionLeft -> {
                selectedIndex.intValue = (selectedIndex.intValue - 1).coerceAtLeast(0)
                true
            }
            Key.DirectionRight -> {
                // Example: with controlCount = 10, index 9 stays at 9.
                selectedIndex.intValue = (selectedIndex.intValue + 1).coerceAtMost(controlCount - 1)
                true
            }
            Key.DirectionUp -> {
                // Arrows step by 0.5 and page keys by 1.0 on the band at selectedIndex.
                adjustBand(frequencies, selectedIndex, draft, 0.5f)
                true
            }
            Key.DirectionDown -> {
                adjustBand(frequencies, selectedIndex, draft, -0.5f)
                true
            }
            Key.PageUp -> {
                adjustBand(frequencies, selectedIndex, draft, 1f)
                true
            }
            Key.PageDown -> {
                adjustBand(frequencies, selectedIndex, draft, -1f)
                true
            }
            Key.DirectionCenter,
            Key.Enter,
            Key.NumPadEnter,
            -> {
                // Applies the draft as it is at the moment of the press; the draft is not reset
                // here.
                onApply(draft.value)
                true
            }
            else -> false
        }
    }
}
