/*
 * Requests focus on the given requester, ignoring any exception it throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

fun requestFirstFocus(firstFocus: FocusRequester) {
    runCatching { firstFocus.requestFocus() }
}
