/*
 * Moves focus to the create-group control, only while it is shown.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private suspend fun CoroutineScope.requestCreateGroupFocus(
    showCreateGroup: MutableState<Boolean>,
    createGroupRequester: FocusRequester
) {
    if (!showCreateGroup.value) return
    // Focus is requested after a 60 ms wait, and it is skipped if the control is hidden at call
    // time.
    delay(60)
    // runCatching ignores the exception requestFocus throws while the requester is not attached.
    runCatching { createGroupRequester.requestFocus() }
}
