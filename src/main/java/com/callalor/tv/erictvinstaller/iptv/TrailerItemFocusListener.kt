/*
 * Copies each focus change into the given state, so readers of that state recompose when the item
 * gains or loses focus.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class TrailerItemFocusListener(
    private val focused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        focused.value = focusState.isFocused
    }

}
