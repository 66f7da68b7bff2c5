/*
 * Forwards every call to a single NamedFavoriteGroups instance built with the two key prefixes,
 * adding the profile id, so the storage format and rules such as duplicate names are handled
 * there. Read methods accept null preferences; write methods require non-null ones.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/** Groupes de favoris TV (★Nom) d'un profil : `fav_live_groups_<profil>` et `fav_live_group_memberships_<profil>`. */
object TvFavoriteGroupsStore {
    /**
     * These prefixes set the stored key names, so changing them would leave existing groups and
     * memberships unread.
     */
    private val groups = NamedFavoriteGroups("fav_live_groups_", "fav_live_group_memberships_")

    fun getGroupNames(prefs: SharedPreferences?, profileId: String): List<String> = groups.names(prefs, profileId)

    fun getMemberships(prefs: SharedPreferences?, profileId: String): Map<String, List<Int>> =
        groups.memberships(prefs, profileId)

    fun getIdsForGroup(prefs: SharedPreferences?, profileId: String, groupName: String): List<Int> =
        groups.idsFor(prefs, profileId, groupName)

    fun getGroupsForStream(prefs: SharedPreferences?, profileId: String, streamId: Int): List<String> =
        groups.groupsFor(prefs, profileId, streamId)

    /** The id older TV groups used ("grp_<nom>"), or null when the profile has no group of that name. */
    fun getGroupIdForName(prefs: SharedPreferences?, profileId: String, groupName: String): String? =
        groups.existingName(prefs, profileId, groupName)?.let { favoriteGroupIdForName("grp_", it) }

    /**
     * The nullable result, along with the Boolean results of toggleMembership and deleteGroup, is
     * passed through unchanged from NamedFavoriteGroups.
     */
    fun createGroup(prefs: SharedPreferences, profileId: String, name: String): String? =
        groups.create(prefs, profileId, name)

    fun toggleMembership(prefs: SharedPreferences, profileId: String, groupName: String, streamId: Int): Boolean =
        groups.toggle(prefs, profileId, groupName, streamId)

    fun deleteGroup(prefs: SharedPreferences, profileId: String, name: String): Boolean =
        groups.delete(prefs, profileId, name)

    fun removeStreamFromAllGroups(prefs: SharedPreferences, profileId: String, streamId: Int) =
        groups.removeFromAll(prefs, profileId, streamId)
}
