/*
 * Toggles a playlist's travel mode: switching it off applies at once, while switching it on waits
 * in pendingActivation until confirmActivation or cancelActivation. Only one change runs at a
 * time, because busyPlaylistId stays set from the start of apply until the launched block
 * finishes, whether it succeeds or fails. The resulting text decides the outcome:
 * isTravelModeSuccessMessage sends it to onSuccess, and any other text goes to onFailure.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.callalor.tv.erictvinstaller.iptv.remote.SubscriptionTravelModeClient

internal class StartupTravelModeToggleController(
    private val launch: (suspend () -> Unit) -> Unit,
    private val setTravelMode: suspend (String, Boolean) -> String,
    private val onSuccess: (String) -> Unit,
    private val onFailure: (String) -> Unit,
) {
    var pendingActivation by mutableStateOf<XtreamPlaylist?>(null)
        private set

    var busyPlaylistId by mutableStateOf<String?>(null)
        private set

    /**
     * This is set to the toggled playlist even when activation is later cancelled, and only
     * clearRefocus resets it.
     */
    var refocusPlaylistId by mutableStateOf<String?>(null)
        private set

    val busy: Boolean
        get() = busyPlaylistId != null

    fun clearRefocus() {
        refocusPlaylistId = null
    }

    fun requestToggle(playlist: XtreamPlaylist) {
        if (busy) return
        refocusPlaylistId = playlist.id
        // A null travelMode counts as off, so the change waits for confirmation.
        if (playlist.travelMode == true) {
            apply(playlistId = playlist.id, enabled = false)
        } else {
            pendingActivation = playlist
        }
    }

    fun confirmActivation() {
        val playlist = pendingActivation ?: return
        pendingActivation = null
        apply(playlistId = playlist.id, enabled = true)
    }

    fun cancelActivation() {
        pendingActivation = null
    }

    private fun apply(
        playlistId: String,
        enabled: Boolean,
    ) {
        busyPlaylistId = playlistId
        launch {
            try {
                // A thrown error keeps its trimmed message only when it is a French server
                // message; otherwise a fixed French text is used, and either one goes through the
                // same success check.
                val message = runCatching {
                    setTravelMode(playlistId, enabled)
                }.getOrElse { error ->
                    error.message?.trim()
                        ?.takeIf(SubscriptionTravelModeClient::isFrenchServerMessage)
                        ?: "Impossible de modifier le mode voyage."
                }
                if (isTravelModeSuccessMessage(message)) {
                    onSuccess(message)
                } else {
                    onFailure(message)
                }
            } finally {
                busyPlaylistId = null
            }
        }
    }
}
