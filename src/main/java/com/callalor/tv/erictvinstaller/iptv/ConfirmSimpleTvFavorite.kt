package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/**
 * Coche/décoche « directe » dans la liste ★ simple.
 *   - Cocher (→ membre) : on purge la chaîne de tous les groupes ★Nom puis on l'ajoute
 *     en tête de la liste simple.
 *   - Décocher : on la retire de la liste simple (elle reste, le cas échéant, dans
 *     ses groupes ★Nom — qu'on n'avait pas touchés).
 * Renvoie le nouvel état de membership.
 */
fun confirmSimpleTvFavorite(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    stream: XtreamStream,
    nextFavorite: Boolean,
): Boolean {
    val ids = TvRadioFavoritesStore.getIds(prefs, activeUserProfileId, ContentType.LIVE).toMutableList()
    // Removing first means the id is never duplicated, and checking an existing favourite moves it
    // to the head.
    ids.remove(stream.id)
    if (nextFavorite) {
        // Groups are purged only when checking; unchecking leaves group memberships untouched.
        TvFavoriteGroupsStore.removeStreamFromAllGroups(prefs, activeUserProfileId, stream.id)
        ids.add(0, stream.id)
    }
    // The list is saved in both cases.
    TvRadioFavoritesStore.saveIds(prefs, activeUserProfileId, ContentType.LIVE, ids)
    return nextFavorite
}
