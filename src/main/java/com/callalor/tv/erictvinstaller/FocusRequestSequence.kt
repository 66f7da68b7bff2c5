/*
 * Delays focus until the screen has had time to lay out, then moves focus to the input that
 * matches the selected device type. The request is repeated with short pauses between tries.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Attend quelques frames, puis demande plusieurs fois le focus sur l'entrée du type sélectionné. */
internal suspend fun focusRequestSequence(
    frFire: FocusRequester,
    frTv: FocusRequester,
    frBox: FocusRequester,
    frFormuler: FocusRequester,
    selected: MutableState<DeviceType>,
) {
    // Six rounds of one frame plus 80 ms give at least 480 ms before the first request.
    repeat(6) {
        withFrameNanos { }
        delay(80L)
    }
    // The selection is read only once, after the wait, so a later change of `selected` does not
    // redirect these requests.
    val initial =
        when (selected.value) {
            DeviceType.FIRE_TV -> frFire
            DeviceType.ANDROID_TV -> frTv
            DeviceType.ANDROID_BOX -> frBox
            DeviceType.FORMULER_Z -> frFormuler
        }
    repeat(5) {
        withFrameNanos { }
        // Any exception, such as one from a requester not yet attached, is swallowed so the
        // remaining tries still run.
        runCatching { initial.requestFocus() }
        delay(90L)
    }
}
