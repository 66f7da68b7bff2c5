package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

@Composable
internal fun RequestListFocus(focus: Any?, listFocusRequester: FocusRequester) {
    LaunchedEffect(focus) {
        // Focus is requested twice, the second time after a further delay.
        kotlinx.coroutines.delay(80)
        runCatching { listFocusRequester.requestFocus() }
        // Retry lands at 200 ms total; the first attempt's failure is swallowed, so this still
        // runs.
        kotlinx.coroutines.delay(120)
        runCatching { listFocusRequester.requestFocus() }
    }
}
