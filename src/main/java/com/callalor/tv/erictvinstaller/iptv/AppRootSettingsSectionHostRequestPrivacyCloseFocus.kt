/*
 * Moves focus to the given requester and silently discards any exception from requestFocus.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

private fun requestPrivacyCloseFocus(requester: FocusRequester) {
    runCatching { requester.requestFocus() }
}
