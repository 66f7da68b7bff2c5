package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Désarme les actions, place le focus sur Fermer, puis réarme les actions après 2 s. */
internal suspend fun rearmCategoryManageActionsAfterClose(
    actionsArmed: MutableState<Boolean>,
    closeFocus: FocusRequester
) {
    actionsArmed.value = false
    runCatching { closeFocus.requestFocus() }
    // Actions stay disarmed for 2000 ms. Cancelling the coroutine here leaves them disarmed.
    delay(2000)
    actionsArmed.value = true
}
