/*
 * Requests focus on the group requester 70 ms after each change of the focus key.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

@Composable
internal fun RequestGroupFocusAgain(focus: Any?, groupFocusRequester: FocusRequester) {
    LaunchedEffect(focus) {
        kotlinx.coroutines.delay(70)
        // runCatching drops the exception requestFocus throws if the requester is not attached
        // yet.
        runCatching { groupFocusRequester.requestFocus() }
    }
}
