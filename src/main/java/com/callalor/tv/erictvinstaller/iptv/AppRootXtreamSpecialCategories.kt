/*
 * Builds the special categories for live TV and radio: favorites, favorite groups, recently played
 * and an all-channels entry, each with a fixed negative id. Live groups whose label passes
 * isLiveFhdLabel are left out of the main list and returned by the sub-group builder instead. Both
 * builders use -1000 minus the group's position in the full name list, so the two lists never give
 * one id to two groups.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

internal fun appRootBuildLiveSpecialCategories(
    prefs: SharedPreferences?,
    profileId: String,
    activePlaylistId: String,
    favoriteGroupsExpanded: Boolean,
    liveSimpleFavoritesCategoryId: Int,
    isLiveFhdLabel: (String) -> Boolean
): List<XtreamCategory> {
    val groupNames = TvFavoriteGroupsStore.getGroupNames(prefs, profileId)
    val groups = groupNames
        .filterNot { isLiveFhdLabel(it) }
    val favoriteIds = TvRadioFavoritesStore.getIds(prefs, profileId, ContentType.LIVE)

    return buildList {
        // The Favoris header needs favorite channels or at least one non-FHD group; groups that
        // are all FHD don't count.
        if (favoriteIds.isNotEmpty() || groups.isNotEmpty()) {
            add(XtreamCategory(id = -10, name = "Favoris", type = ContentType.LIVE))
        }
        if (favoriteGroupsExpanded) {
            if (favoriteIds.isNotEmpty() && groups.isNotEmpty()) {
                add(XtreamCategory(id = liveSimpleFavoritesCategoryId, name = "Favoris directs", type = ContentType.LIVE))
            }
            // Ids use the index in the full group list so they stay in line with the FHD sub-groups.
            groupNames.forEachIndexed { index, group ->
                if (!isLiveFhdLabel(group)) {
                    add(XtreamCategory(id = -1000 - index, name = group, type = ContentType.LIVE))
                }
            }
        }
        // Recently played is read only with non-null prefs and is scoped to the active playlist,
        // while favorites are per profile.
        if (prefs != null && RecentlyPlayedStore.getIds(prefs, profileId, ContentType.LIVE, activePlaylistId).isNotEmpty()) {
            add(XtreamCategory(id = -11, name = "Dernières chaînes", type = ContentType.LIVE))
        }
        // The all-channels entry is always added last, so the list is never empty.
        add(XtreamCategory(id = -13, name = "Toutes les chaînes", type = ContentType.LIVE))
    }
}

internal fun appRootBuildLiveFhdSubGroupCategories(
    prefs: SharedPreferences?,
    profileId: String,
    fhdGroupsExpanded: Boolean,
    isLiveFhdLabel: (String) -> Boolean
): List<XtreamCategory> {
    if (!fhdGroupsExpanded) return emptyList()
    // E.g. names [Sport, Sport FHD, Info] with only the second flagged FHD give Sport FHD -1001
    // here, while the live list gives Sport -1000 and Info -1002.
    return TvFavoriteGroupsStore.getGroupNames(prefs, profileId)
        .mapIndexedNotNull { index, group ->
            if (!isLiveFhdLabel(group)) {
                null
            } else {
                XtreamCategory(id = -1000 - index, name = group, type = ContentType.LIVE)
            }
        }
}


internal fun appRootBuildRadioSpecialCategories(
    prefs: SharedPreferences?,
    profileId: String,
    activePlaylistId: String,
    favoriteGroupsExpanded: Boolean,
    radioSimpleFavoritesCategoryId: Int
): List<XtreamCategory> {
    val groups = RadioUiStore.getGroupNames(prefs, profileId)
    val favoriteIds = TvRadioFavoritesStore.getIds(prefs, profileId, ContentType.RADIO)
    return buildList {
        // Unlike live, the expanded groups sit inside this check, so with no favorites and no
        // groups nothing is added. Radio groups get no FHD filtering, and their ids run from -2000
        // down by position.
        if (favoriteIds.isNotEmpty() || groups.isNotEmpty()) {
            add(XtreamCategory(id = -20, name = "Favoris", type = ContentType.RADIO))
            if (favoriteGroupsExpanded) {
                if (favoriteIds.isNotEmpty() && groups.isNotEmpty()) {
                    add(XtreamCategory(id = radioSimpleFavoritesCategoryId, name = "Favoris directs", type = ContentType.RADIO))
                }
                groups.forEachIndexed { index, group ->
                    add(XtreamCategory(id = -2000 - index, name = group, type = ContentType.RADIO))
                }
            }
        }
        if (prefs != null && RecentlyPlayedStore.getIds(prefs, profileId, ContentType.RADIO, activePlaylistId).isNotEmpty()) {
            add(XtreamCategory(id = -21, name = "Dernières chaînes", type = ContentType.RADIO))
        }
        add(XtreamCategory(id = -23, name = "Toutes les radios", type = ContentType.RADIO))
    }
}
