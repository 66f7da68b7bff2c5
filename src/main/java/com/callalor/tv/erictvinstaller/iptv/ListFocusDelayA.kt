package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Focalise la liste après un court délai, puis réessaie une seconde fois après un autre délai. */
suspend fun listFocusDelayA(listFocusRequester: FocusRequester) {
    delay(80)
    runCatching { listFocusRequester.requestFocus() }
    // The second request runs 200 ms after the call even if the first succeeded, and neither
    // failure reaches the caller.
    delay(120)
    runCatching { listFocusRequester.requestFocus() }
}
