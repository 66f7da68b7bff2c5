/*
 * Moves focus to the given requester and discards any exception the request throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

internal fun requestCancelFocus(cancelFocus: FocusRequester) {
    runCatching { cancelFocus.requestFocus() }
}
