package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Groupes personnels de films et de séries d'un profil (`fav_movie_groups_<profil>`,
 * `fav_series_groups_<profil>` et leurs appartenances) et contenus masqués (`hidden_media_<type>_<profil>`).
 */
object MediaCustomGroupStore {
    private val movieGroups = NamedFavoriteGroups("fav_movie_groups_", "fav_movie_group_memberships_")
    private val seriesGroups = NamedFavoriteGroups("fav_series_groups_", "fav_series_group_memberships_")

    private fun groupsOf(type: ContentType): NamedFavoriteGroups? = when (type) {
        ContentType.VOD -> movieGroups
        ContentType.SERIES -> seriesGroups
        else -> null
    }

    /** "fav_movie_<nom>" or "fav_series_<nom>", the id form of the media favourite categories. */
    fun groupIdForName(type: ContentType, name: String): String =
        favoriteGroupIdForName(if (type == ContentType.SERIES) "fav_series_" else "fav_movie_", name)

    /** Types other than VOD and SERIES have no groups. */
    fun getGroups(prefs: SharedPreferences?, profileId: String, type: ContentType): List<LibraryCategory> =
        groupsOf(type)?.names(prefs, profileId)?.map { LibraryCategory(id = groupIdForName(type, it), name = it) }.orEmpty()

    fun getIdsForGroup(prefs: SharedPreferences?, profileId: String, type: ContentType, name: String): List<Int> =
        groupsOf(type)?.idsFor(prefs, profileId, name).orEmpty()

    fun toggleMembership(prefs: SharedPreferences, profileId: String, type: ContentType, groupName: String, id: Int): Boolean =
        groupsOf(type)?.toggle(prefs, profileId, groupName, id) ?: false

    /** A null id changes nothing. */
    fun removeItemFromAllGroups(prefs: SharedPreferences, profileId: String, contentType: ContentType, contentId: Int?) {
        if (contentId == null) return
        groupsOf(contentType)?.removeFromAll(prefs, profileId, contentId)
    }

    /** Returns true when the item's hidden flag changed. */
    fun setHidden(prefs: SharedPreferences, profileId: String, type: ContentType, id: Int, hidden: Boolean): Boolean {
        val key = "hidden_media_${type.name.lowercase()}_$profileId"
        val ids = runCatching { JSONArray(prefs.getString(key, null) ?: "[]").toStringSet() }.getOrDefault(emptySet())
        val next = if (hidden) ids + id.toString() else ids - id.toString()
        if (next == ids) return false
        prefs.edit().putString(key, JSONArray(next.toList()).toString()).apply()
        return true
    }
}
