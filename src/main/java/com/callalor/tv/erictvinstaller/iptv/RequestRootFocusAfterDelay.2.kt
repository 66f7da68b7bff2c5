package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Redemande le focus racine après un court délai, en ignorant les erreurs. */
internal suspend fun requestRootFocusAfterDelay(rootFocus: FocusRequester) {
    delay(120)
    // Any exception from requestFocus is swallowed, so a failed request stays silent.
    runCatching { rootFocus.requestFocus() }
}
