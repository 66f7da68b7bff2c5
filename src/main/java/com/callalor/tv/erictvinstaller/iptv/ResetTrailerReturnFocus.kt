/*
 * After trailer playback exits, records which trailer key should regain focus and bumps a nonce so
 * focus observers react even when the key is unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
private fun ResetTrailerReturnFocus(
    trailerPlaybackExitNonce: Int,
    lastOpenedTrailerKey: MutableState<String?>,
    trailerReturnFocusKey: MutableState<String?>,
    trailerReturnFocusNonce: MutableIntState,
) {
    LaunchedEffect(trailerPlaybackExitNonce) {
        // A nonce of zero or below means no exit has happened yet, so nothing is set.
        if (trailerPlaybackExitNonce <= 0) return@LaunchedEffect
        val key = lastOpenedTrailerKey.value ?: return@LaunchedEffect
        if (key.isBlank()) return@LaunchedEffect
        trailerReturnFocusKey.value = key
        trailerReturnFocusNonce.intValue = trailerReturnFocusNonce.intValue + 1
    }
}
