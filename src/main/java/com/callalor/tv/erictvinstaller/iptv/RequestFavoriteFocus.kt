/*
 * Moves focus to the favourite control at once, ignoring any failure of the request.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.requestFavoriteFocus(
    favoriteRequester: FocusRequester
) {
    runCatching { favoriteRequester.requestFocus() }
}
