package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * If the caller is cancelled during the delay, focus is never requested.
 */
internal suspend fun requestReloadFocus(reloadFocus: FocusRequester) {
    // Wait briefly before requesting focus; a failed request is ignored.
    delay(80)
    runCatching { reloadFocus.requestFocus() }
}
