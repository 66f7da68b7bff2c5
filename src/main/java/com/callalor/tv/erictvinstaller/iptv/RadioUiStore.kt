/*
 * Reads and edits a profile's named radio favourite groups through one NamedFavoriteGroups
 * instance, whose two key prefixes take the profile id as a suffix. Every method forwards to it.
 * The read methods accept a null SharedPreferences, but the write methods need a real one.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/** Groupes de favoris radio d'un profil : `fav_radio_groups_<profil>` et `fav_radio_group_memberships_<profil>`. */
object RadioUiStore {
    /**
     * Group names and memberships are stored under separate preference keys, so both prefixes must
     * stay paired with the same instance.
     */
    private val groups = NamedFavoriteGroups("fav_radio_groups_", "fav_radio_group_memberships_")

    fun getGroupNames(prefs: SharedPreferences?, profileId: String): List<String> = groups.names(prefs, profileId)

    fun getIdsForGroup(prefs: SharedPreferences?, profileId: String, groupName: String): List<Int> =
        groups.idsFor(prefs, profileId, groupName)

    /**
     * Loads the group's whole id list on each call and then tests membership, so repeated checks
     * reread the preferences.
     */
    fun isInGroup(prefs: SharedPreferences?, profileId: String, groupName: String, streamId: Int): Boolean =
        streamId in groups.idsFor(prefs, profileId, groupName)

    /** The group's id ("fav_radio_<nom>", the form of the radio favourite categories), or null when there is no such group. */
    fun getGroupIdForName(prefs: SharedPreferences?, profileId: String, groupName: String): String? =
        groups.existingName(prefs, profileId, groupName)?.let { favoriteGroupIdForName("fav_radio_", it) }

    /**
     * Returns whatever the shared group helper returns, including its null, without changing it.
     */
    fun createGroup(prefs: SharedPreferences, profileId: String, name: String): String? =
        groups.create(prefs, profileId, name)

    fun toggleMembership(prefs: SharedPreferences, profileId: String, groupName: String, streamId: Int): Boolean =
        groups.toggle(prefs, profileId, groupName, streamId)

    fun removeStreamFromAllGroups(prefs: SharedPreferences, profileId: String, streamId: Int) =
        groups.removeFromAll(prefs, profileId, streamId)
}
