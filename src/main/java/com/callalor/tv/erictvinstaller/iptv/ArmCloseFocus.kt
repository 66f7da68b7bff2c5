package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// Disarms the dialog actions, focuses the close button and re-arms the actions after a short pause.
private suspend fun armCloseFocus(actionsArmed: MutableState<Boolean>, closeFocus: FocusRequester) {
    actionsArmed.value = false
    // A failed focus request is swallowed, so the actions are still re-armed after the pause.
    runCatching { closeFocus.requestFocus() }
    delay(2000L)
    actionsArmed.value = true
}
