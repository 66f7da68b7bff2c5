/*
 * Requests focus for the create-group control after a 60 ms delay, only when that control is
 * shown.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestCreateGroupFocus(
    showCreateGroup: MutableState<Boolean>,
    createGroupRequester: FocusRequester
) {
    if (!showCreateGroup.value) return
    delay(60)
    // Any failure from requestFocus is swallowed.
    runCatching { createGroupRequester.requestFocus() }
}
