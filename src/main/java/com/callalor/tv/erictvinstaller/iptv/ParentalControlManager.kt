/*
 * Reads and writes per-profile parental protection for one target at a time. TV groups and TV
 * streams are id sets inside the state of TvParentalStore; every other domain is stored as a JSON
 * array of "DOMAIN:id" strings in shared preferences. isProtected only reads, while
 * applyProtection loads the matching store, adds or removes the target, writes it back and can
 * also switch the profile's parental flag on.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Protection parentale d'une cible (chaîne, film, série, radio ou leur groupe) par profil : les
 * groupes et chaînes TV dans l'état de [TvParentalStore], les autres domaines sous
 * `parental_protected_<profil>` ("<DOMAINE>:<id>").
 */
object ParentalControlManager {
    /**
     * One key per profile: the prefix followed by the profile id.
     */
    private const val KEY_PREFIX = "parental_protected_"

    fun isProtected(prefs: SharedPreferences, profileId: String, target: ParentalTarget): Boolean =
        when (target.domain) {
            // Each call loads the store state again rather than caching it.
            ParentalDomain.TV_GROUP -> target.id in TvParentalStore.load(prefs, profileId).protectedGroupIds
            ParentalDomain.TV_STREAM -> target.id in TvParentalStore.load(prefs, profileId).protectedStreamIds
            else -> otherKey(target) in otherKeys(prefs, profileId)
        }

    /**
     * Protects or unprotects [target]; [enableParental] also switches parental control on for the
     * profile (the default adult protection passes false and leaves the switch as it is).
     */
    fun applyProtection(
        prefs: SharedPreferences,
        profileId: String,
        target: ParentalTarget,
        enableParental: Boolean,
        protected: Boolean,
    ) {
        when (target.domain) {
            ParentalDomain.TV_GROUP, ParentalDomain.TV_STREAM -> {
                val state = TvParentalStore.load(prefs, profileId)
                val isGroup = target.domain == ParentalDomain.TV_GROUP
                val ids = if (isGroup) state.protectedGroupIds else state.protectedStreamIds
                val next = if (protected) ids + target.id else ids - target.id
                val updated = if (isGroup) state.copy(protectedGroupIds = next) else state.copy(protectedStreamIds = next)
                // enabled is the old value OR enableParental, so this path can switch parental
                // control on but never off; updatedAtMs is stamped on every save, even one that
                // changes nothing.
                TvParentalStore.save(
                    prefs,
                    profileId,
                    updated.copy(enabled = state.enabled || enableParental, updatedAtMs = System.currentTimeMillis())
                )
            }
            else -> {
                val keys = otherKeys(prefs, profileId)
                val next = if (protected) keys + otherKey(target) else keys - otherKey(target)
                // The whole set is written back each time as one JSON array string.
                prefs.edit().putString(KEY_PREFIX + profileId, JSONArray(next.toList()).toString()).apply()
                if (enableParental) {
                    val state = TvParentalStore.load(prefs, profileId)
                    // Saved only when the switch is off, so an already enabled state keeps its
                    // updatedAtMs.
                    if (!state.enabled) {
                        TvParentalStore.save(prefs, profileId, state.copy(enabled = true, updatedAtMs = System.currentTimeMillis()))
                    }
                }
            }
        }
    }

    /**
     * The enum constant's name, a colon, then the id; for example an id of 42 gives "<DOMAIN>:42".
     */
    private fun otherKey(target: ParentalTarget): String = "${target.domain.name}:${target.id}"

    /**
     * A missing key reads as "[]"; a value that cannot be parsed gives an empty set, and the next
     * change overwrites it.
     */
    private fun otherKeys(prefs: SharedPreferences, profileId: String): Set<String> =
        runCatching { JSONArray(prefs.getString(KEY_PREFIX + profileId, null) ?: "[]").toStringSet() }
            .getOrDefault(emptySet())
}
