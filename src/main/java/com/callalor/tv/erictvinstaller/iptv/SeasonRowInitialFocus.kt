/*
 * Requests focus for a season row only when asked, swallowing any failure from the request.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

fun requestSeasonRowInitialFocus(
    requestInitialFocus: Boolean,
    focusRequester: FocusRequester,
) {
    if (requestInitialFocus) {
        runCatching { focusRequester.requestFocus() }
    }
}
