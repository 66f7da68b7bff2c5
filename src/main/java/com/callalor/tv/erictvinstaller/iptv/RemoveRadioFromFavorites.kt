/*
 * Takes a radio stream out of the plain favourites list and out of each listed group it still
 * belongs to.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.removeRadioFromFavorites(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    stream: XtreamStream,
    groupsToRemove: List<String>,
    toggleRadioFavoriteGroupMembership: (String, Int) -> Boolean
) {
    val favIds = TvRadioFavoritesStore.getIds(prefs, activeUserProfileId, ContentType.RADIO).toMutableList()
    // The list is saved only when the id was actually present.
    if (favIds.remove(stream.id)) {
        TvRadioFavoritesStore.saveIds(prefs, activeUserProfileId, ContentType.RADIO, favIds)
    }
    // Only groups that now hold the stream are toggled, so the toggle always removes, and its
    // returned value is ignored.
    groupsToRemove.forEach { groupName ->
        if (RadioUiStore.isInGroup(prefs, activeUserProfileId, groupName, stream.id)) {
            toggleRadioFavoriteGroupMembership(groupName, stream.id)
        }
    }
}
