package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope

/**
 * Détecte les changements de mode de tri pour demander un focus initial sur la premiere carte.
 */
private suspend fun CoroutineScope.updateSortModeFirstFocus(
    mediaSortMode: MediaPosterSortMode,
    lastSortModeForFirstFocus: androidx.compose.runtime.MutableState<MediaPosterSortMode>,
    pendingSortFirstFocusNonce: androidx.compose.runtime.MutableIntState,
) {
    val previousSort = lastSortModeForFirstFocus.value
    // The nonce is a counter, so every real change produces a new value, even when switching back
    // to an earlier mode.
    if (mediaSortMode != previousSort) {
        lastSortModeForFirstFocus.value = mediaSortMode
        // Demande un focus "premiere carte" apres changement du tri.
        pendingSortFirstFocusNonce.intValue += 1
    }
}
