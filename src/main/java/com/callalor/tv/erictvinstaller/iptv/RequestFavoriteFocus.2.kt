/*
 * Requests focus on favoriteRequester, discarding any exception requestFocus throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

fun requestFavoriteFocus(favoriteRequester: FocusRequester) {
    runCatching { favoriteRequester.requestFocus() }
}
