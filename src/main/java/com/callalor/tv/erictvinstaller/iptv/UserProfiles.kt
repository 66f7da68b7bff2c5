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

    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }
}
