/*
 * Holds Compose state for the poster action dialog and the favourite dialog, so writing either
 * property recomposes readers. open shows the action dialog only for entries with an id.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object MediaPosterActionState {
    var actionDialog by mutableStateOf<MediaPosterActionRequest?>(null)
    var favoriteDialog by mutableStateOf<MediaPosterActionRequest?>(null)

    fun open(contentType: ContentType, entry: PosterEntry) {
        if (entry.id == null) return
        actionDialog = MediaPosterActionRequest(contentType, entry)
    }
}
