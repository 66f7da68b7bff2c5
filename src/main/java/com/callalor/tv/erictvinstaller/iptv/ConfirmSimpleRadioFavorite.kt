/*
 * Sets a stream's plain radio-favourite state and returns the requested state. For example, with
 * stored ids [5, 9, 3] and stream 9, favouriting saves [9, 5, 3] and unfavouriting saves [5, 3].
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.confirmSimpleRadioFavorite(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    stream: XtreamStream,
    nextFavorite: Boolean
): Boolean {
    val favIds = TvRadioFavoritesStore.getIds(prefs, activeUserProfileId, ContentType.RADIO).toMutableList()
    // Removing first means the id never appears twice, and unfavouriting needs no other step.
    favIds.remove(stream.id)
    if (nextFavorite) {
        // A plain favourite is taken out of every group before it is placed at the head of the
        // list.
        RadioUiStore.removeStreamFromAllGroups(prefs, activeUserProfileId, stream.id)
        favIds.add(0, stream.id)
    }
    TvRadioFavoritesStore.saveIds(prefs, activeUserProfileId, ContentType.RADIO, favIds)
    return nextFavorite
}
