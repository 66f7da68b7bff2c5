/*
 * Asks the favorite requester for focus and discards any exception the request throws instead of
 * propagating it.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.requestFavoriteFocus(favoriteRequester: FocusRequester) {
        runCatching {
            favoriteRequester.requestFocus()
        }
    }
