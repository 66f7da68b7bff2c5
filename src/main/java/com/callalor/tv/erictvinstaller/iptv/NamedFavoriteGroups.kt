package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Groupes de favoris nommés d'un profil (TV, radio, films, séries) : la liste des noms sous
 * `<groupsPrefix><profil>` et les ids de chaque groupe sous `<membershipsPrefix><profil>`
 * ({"nom": [ids]}). Les noms se comparent sans tenir compte de la casse.
 */
internal class NamedFavoriteGroups(private val groupsPrefix: String, private val membershipsPrefix: String) {

    fun names(prefs: SharedPreferences?, profileId: String): List<String> {
        val raw = prefs?.getString(groupsPrefix + profileId, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { array.optString(it).trim() }.filter { it.isNotBlank() }
                .distinctBy { it.lowercase() }
        }.getOrDefault(emptyList())
    }

    fun memberships(prefs: SharedPreferences?, profileId: String): Map<String, List<Int>> {
        val raw = prefs?.getString(membershipsPrefix + profileId, null) ?: return emptyMap()
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        return o.keys().asSequence().associateWith { name ->
            val array = o.optJSONArray(name) ?: JSONArray()
            (0 until array.length()).map { array.optInt(it, -1) }.filter { it > 0 }.distinct()
        }
    }

    /** The stored spelling of [name], or null when no group has that name. */
    fun existingName(prefs: SharedPreferences?, profileId: String, name: String): String? =
        names(prefs, profileId).firstOrNull { it.equals(name.trim(), ignoreCase = true) }

    /** Returns the group's name (the existing one when the name is taken), or null for a blank name. */
    fun create(prefs: SharedPreferences, profileId: String, name: String): String? {
        val clean = name.trim().takeIf { it.isNotBlank() } ?: return null
        existingName(prefs, profileId, clean)?.let { return it }
        saveNames(prefs, profileId, names(prefs, profileId) + clean)
        return clean
    }

    fun idsFor(prefs: SharedPreferences?, profileId: String, name: String): List<Int> =
        memberships(prefs, profileId).entries.firstOrNull { it.key.equals(name.trim(), ignoreCase = true) }?.value.orEmpty()

    fun groupsFor(prefs: SharedPreferences?, profileId: String, id: Int): List<String> =
        memberships(prefs, profileId).filterValues { id in it }.keys.toList()

    /** Adds [id] to the group (created if missing) or removes it; returns whether it is now a member. */
    fun toggle(prefs: SharedPreferences, profileId: String, name: String, id: Int): Boolean {
        val group = create(prefs, profileId, name) ?: return false
        val all = memberships(prefs, profileId).filterKeys { !it.equals(group, ignoreCase = true) }
        val ids = idsFor(prefs, profileId, group)
        val member = id !in ids
        saveMemberships(prefs, profileId, all + (group to if (member) ids + id else ids - id))
        return member
    }

    /** Deletes the group and its memberships; false when the profile has no group of that name. */
    fun delete(prefs: SharedPreferences, profileId: String, name: String): Boolean {
        val group = existingName(prefs, profileId, name) ?: return false
        saveNames(prefs, profileId, names(prefs, profileId).filterNot { it.equals(group, ignoreCase = true) })
        saveMemberships(prefs, profileId, memberships(prefs, profileId).filterKeys { !it.equals(group, ignoreCase = true) })
        return true
    }

    fun removeFromAll(prefs: SharedPreferences, profileId: String, id: Int) {
        val all = memberships(prefs, profileId)
        if (all.values.none { id in it }) return
        saveMemberships(prefs, profileId, all.mapValues { (_, ids) -> ids - id })
    }

    private fun saveNames(prefs: SharedPreferences, profileId: String, names: List<String>) {
        prefs.edit().putString(groupsPrefix + profileId, JSONArray(names).toString()).apply()
    }

    private fun saveMemberships(prefs: SharedPreferences, profileId: String, memberships: Map<String, List<Int>>) {
        val o = JSONObject()
        memberships.forEach { (name, ids) -> o.put(name, JSONArray(ids)) }
        prefs.edit().putString(membershipsPrefix + profileId, o.toString()).apply()
    }
}

/** Id form of a group name: "Sport 24/7" gives "<prefix>sport_24_7" (hash of the name when no letter or digit is left). */
internal fun favoriteGroupIdForName(prefix: String, name: String): String {
    val slug = name.trim().lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
    return prefix + slug.ifBlank { kotlin.math.abs(name.trim().hashCode()).toString() }
}
