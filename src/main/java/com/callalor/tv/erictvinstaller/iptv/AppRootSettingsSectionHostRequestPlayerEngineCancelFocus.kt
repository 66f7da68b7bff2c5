/*
 * Moves focus to the given requester and discards any exception that requestFocus throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

internal fun requestPlayerEngineCancelFocus(requester: FocusRequester) {
    runCatching { requester.requestFocus() }
}
