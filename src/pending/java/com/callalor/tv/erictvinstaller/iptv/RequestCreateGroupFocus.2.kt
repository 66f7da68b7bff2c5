/*
 * Focuses createGroupRequester after a 60 ms delay, failures ignored.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestCreateGroupFocus(
    showCreateGroup: MutableState<Boolean>,
    createGroupRequester: FocusRequester,
) {
    // The flag is checked once, before the delay; it is not read again afterwards.
    if (!showCreateGroup.value) return
    delay(60)
    runCatching { createGroupRequester.requestFocus() }
}
