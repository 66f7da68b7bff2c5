/*
 * Mirrors a chip's focus state into the shared `chipFocused` flag each time focus changes.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class ChipFocusChangeHandler(
    private val chipFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) = run { chipFocused.value = state.isFocused }
}
