/*
 * Clears actionsArmed, tries to focus the close control while ignoring any failure, waits two
 * seconds, then sets actionsArmed back.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun rearmManageActions(
    actionsArmed: MutableState<Boolean>,
    closeFocus: FocusRequester,
) {
    actionsArmed.value = false
    runCatching { closeFocus.requestFocus() }
    delay(2000)
    actionsArmed.value = true
}
