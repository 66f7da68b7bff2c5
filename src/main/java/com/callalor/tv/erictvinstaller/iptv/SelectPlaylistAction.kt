/*
 * A click handler that stores the playlist's id in local Compose state first, then passes it to
 * the selection callback.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class SelectPlaylistAction(
    private val playlist: XtreamPlaylist,
    private val onSetProfileSubscriptionSelectionId: (String) -> Unit,
    private val candidateIdState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        candidateIdState.value = playlist.id
        onSetProfileSubscriptionSelectionId(playlist.id)
    }
}
