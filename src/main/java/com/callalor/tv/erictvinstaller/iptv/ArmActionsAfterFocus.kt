/*
 * Disarms the actions, asks the close control for focus, and re-arms the actions two seconds
 * later.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun armActionsAfterFocus(
    actionsArmed: MutableState<Boolean>,
    closeFocus: FocusRequester,
) {
    actionsArmed.value = false
    // Focus failures are ignored, so re-arming still follows.
    runCatching { closeFocus.requestFocus() }
    delay(2000L)
    actionsArmed.value = true
}
