/*
 * After 60 ms, asks the menu to take focus and swallows any exception thrown by the request.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun appRootRequestMenuFocusLater(menuFocusRequester: FocusRequester) {
    delay(60)
    runCatching {
        menuFocusRequester.requestFocus()
    }
}
