package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user profiles: a JSON array under `user_profiles_json`, one object per profile with the
 * fields of [UserProfile]; the ids last sent to the account server are kept under
 * `user_profiles_synced_ids`.
 */
object UserProfiles {
    private const val KEY_PROFILES = "user_profiles_json"
    private const val KEY_SYNCED_IDS = "user_profiles_synced_ids"
    private const val KEY_ACTIVE = "active_user_profile_id"

    fun load(prefs: SharedPreferences): List<UserProfile> = parseProfilesJson(prefs.getString(KEY_PROFILES, null))

    /** Entries without an id are skipped; unreadable text gives an empty list. */
    fun parseProfilesJson(raw: String?): List<UserProfile> {
        val array = runCatching { JSONArray(raw ?: return emptyList()) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            val id = o.text("id") ?: return@mapNotNull null
            UserProfile(
                id = id,
                name = o.text("name") ?: id,
                subscriptionId = o.text("subscriptionId"),
                avatarKey = o.text("avatarKey") ?: "avatar_01",
                pinHash = o.text("pinHash"),
                updatedAtMs = o.optLong("updatedAtMs", 0L),
                subscriptionUpdatedAtMs = o.optLong("subscriptionUpdatedAtMs", 0L)
            )
        }
    }

    /** Remembers which profiles the account server now holds. */
    fun markSyncedIds(prefs: SharedPreferences, profiles: List<UserProfile>) {
        prefs.edit().putStringSet(KEY_SYNCED_IDS, profiles.map { it.id }.toSet()).apply()
    }

    fun create(name: String): UserProfile =
        UserProfile(id = java.util.UUID.randomUUID().toString(), name = name, updatedAtMs = System.currentTimeMillis())

    /** Appends [profile] (replacing one with the same id); [touch] stamps it as changed now. Returns the saved list. */
    fun addProfile(prefs: SharedPreferences, profile: UserProfile, touch: Boolean): List<UserProfile> {
        val added = if (touch) profile.copy(updatedAtMs = System.currentTimeMillis()) else profile
        return save(prefs, load(prefs).filter { it.id != profile.id } + added)
    }

    fun setActive(prefs: SharedPreferences, profileId: String) {
        prefs.edit().putString(KEY_ACTIVE, profileId.trim()).apply()
    }

    /** Saves the subscription bindings of [changed] over the stored profiles with the same ids. */
    fun saveWithSubscriptions(prefs: SharedPreferences, changed: List<UserProfile>): List<UserProfile> {
        val byId = changed.associateBy { it.id }
        return save(prefs, load(prefs).map { byId[it.id] ?: it })
    }

    /** Removes the profile [profileId]. Returns the saved list. */
    fun delete(prefs: SharedPreferences, profileId: String): List<UserProfile> =
        save(prefs, load(prefs).filter { it.id != profileId })

    private fun save(prefs: SharedPreferences, profiles: List<UserProfile>): List<UserProfile> {
        val array = JSONArray()
        profiles.forEach { p ->
            array.put(
                JSONObject().put("id", p.id).put("name", p.name).put("subscriptionId", p.subscriptionId ?: JSONObject.NULL)
                    .put("avatarKey", p.avatarKey).put("pinHash", p.pinHash ?: JSONObject.NULL)
                    .put("updatedAtMs", p.updatedAtMs).put("subscriptionUpdatedAtMs", p.subscriptionUpdatedAtMs)
            )
        }
        prefs.edit().putString(KEY_PROFILES, array.toString()).apply()
        return profiles
    }

    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }
}
