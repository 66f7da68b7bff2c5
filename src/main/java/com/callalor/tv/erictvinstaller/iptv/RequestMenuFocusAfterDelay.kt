package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Force le focus sur le menu principal après une courte temporisation.
 */
private suspend fun requestMenuFocusAfterDelay(menuFocusRequester: FocusRequester) {
    delay(60)
    // Any exception from requestFocus is swallowed, leaving focus unchanged.
    runCatching { menuFocusRequester.requestFocus() }
}
