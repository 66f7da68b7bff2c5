/*
 * Requests focus on the chooser only when asked, ignoring any exception the request throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

internal fun requestEpisodeChooserInitialFocus(
    requestInitialFocus: Boolean,
    focusRequester: FocusRequester
) {
    if (requestInitialFocus) {
        runCatching { focusRequester.requestFocus() }
    }
}
