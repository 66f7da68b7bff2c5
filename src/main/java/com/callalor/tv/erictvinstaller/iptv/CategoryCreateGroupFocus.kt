/*
 * Requests focus on the given field and ignores any failure from the request.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestCreateGroupFocus(fieldRequester: FocusRequester) {
    runCatching { fieldRequester.requestFocus() }
}
