/*
 * Requests focus on one field from a coroutine, discarding any exception requestFocus throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class FieldFocusRequest(
    private val fieldRequester: FocusRequester,
) {
    suspend fun CoroutineScope.run() {
        runCatching { fieldRequester.requestFocus() }
    }
}
