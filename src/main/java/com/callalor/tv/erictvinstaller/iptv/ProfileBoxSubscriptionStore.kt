/*
 * Keeps, per user profile, which Xtream playlist (subscription) that profile chose. All choices
 * are stored as a single JSON object string in SharedPreferences under KEY. load parses that
 * string and caches the result keyed by the exact string, and persist rewrites the whole object,
 * refreshes that cache and clears the resolution memo. resolvedChoice maps a stored choice onto a
 * current playlist id by exact id, then identity key, then soft identity key, then normalized
 * label, and writes the entry back when it lands on a different playlist. The removal, replacement
 * and seeding methods re-point, drop or add entries as playlists change, and every rewrite of the
 * stored map happens while holding lock.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.remote.ProfileDataSyncManager

import java.util.Locale

import org.json.JSONObject

object ProfileBoxSubscriptionStore {
    /**
     * Each value under this key is an object with the six FIELD_ names below, keyed by the trimmed
     * profile id.
     */
    const val KEY = "box_profile_subscription_v1"

    /**
     * Set only after a seeding pass finds a playlist for every profile subscription id it looked
     * at.
     */
    private const val KEY_SEEDED = "box_profile_subscription_seeded_v1"
    private const val FIELD_SUBSCRIPTION_ID = "subscriptionId"
    private const val FIELD_IDENTITY = "identity"
    private const val FIELD_SOFT_IDENTITY = "softIdentity"
    private const val FIELD_NAME = "name"
    private const val FIELD_RAW_NAME = "rawName"
    private const val FIELD_CHOSEN_AT_MS = "chosenAtMs"

    /**
     * identity and softIdentity come from ProfileDataSyncManager and let a choice be found again
     * after its playlist id changes. name and rawName are trimmed labels used as the last
     * fallback, and parse clamps a negative chosenAtMs to 0.
     */
    data class BoxSubscriptionChoice(
        val subscriptionId: String,
        val identity: String,
        val softIdentity: String,
        val name: String,
        val rawName: String,
        val chosenAtMs: Long
    )

    /**
     * Pairs a raw JSON string with its own parse, so load reparses only when the stored string
     * differs; a stale entry can cost a reparse but never a wrong map.
     */
    private class CacheEntry(val raw: String, val map: Map<String, BoxSubscriptionChoice>)

    @Volatile
    private var cache: CacheEntry? = null

    // Resolved subscription ids per profile, valid while both raw stores are unchanged.
    private val memoResolved = HashMap<String, String?>()
    /**
     * The two raw strings the memo was computed from; null means the memo has been invalidated,
     * and the next resolvedChoice call then clears it.
     */
    private var memoStoreRaw: String? = null
    private var memoPlaylistsRaw: String? = null
    /**
     * Guards the memo fields and makes each load-modify-persist sequence on the stored map atomic;
     * monitors are reentrant, so write and persist may be entered while already holding it.
     */
    private val lock = Any()

    /**
     * Null until attach is called; only scopeChoiceOrNull reads it, for callers that have no
     * SharedPreferences at hand.
     */
    @Volatile
    private var attachedPrefs: SharedPreferences? = null

    fun attach(prefs: SharedPreferences) {
        attachedPrefs = prefs
    }

    /**
     * A missing or blank value returns an empty map and leaves the cache untouched. The reference
     * check is tried before equals so an unchanged string skips a full comparison.
     */
    fun load(prefs: SharedPreferences): Map<String, BoxSubscriptionChoice> {
        val raw = prefs.getString(KEY, null)?.takeIf { it.isNotBlank() } ?: return emptyMap()
        cache?.let { if (it.raw === raw || it.raw == raw) return it.map }
        val parsed = parse(raw)
        cache = CacheEntry(raw, parsed)
        return parsed
    }

    fun hasChoice(prefs: SharedPreferences, profileId: String): Boolean =
        load(prefs).containsKey(profileId.trim())

    /**
     * Returns the current playlist id for the profile, or null when the profile has no entry or
     * nothing matches. Results, including null, are memoized until either the store string or
     * "xtream_profiles_json" changes.
     */
    fun resolvedChoice(prefs: SharedPreferences, profileId: String): String? {
        val pid = profileId.trim()
        if (pid.isBlank()) return null
        val raw = prefs.getString(KEY, null)?.takeIf { it.isNotBlank() } ?: return null
        val playlistsRaw = prefs.getString("xtream_profiles_json", null)
        synchronized(lock) {
            // When the same content arrives as a different String instance, only the remembered
            // references are updated and the memo survives.
            if (memoStoreRaw !== raw || memoPlaylistsRaw !== playlistsRaw) {
                if (memoStoreRaw != raw || memoPlaylistsRaw != playlistsRaw) {
                    memoResolved.clear()
                }
                memoStoreRaw = raw
                memoPlaylistsRaw = playlistsRaw
            }
            // containsKey is used rather than a null check, so a memoized null still counts as a
            // hit.
            if (memoResolved.containsKey(pid)) {
                return memoResolved[pid]
            }
        }
        val entry = load(prefs)[pid] ?: run {
            synchronized(lock) { memoResolved[pid] = null }
            return null
        }
        val playlists = XtreamPlaylists.load(prefs)
        val resolved = resolveAgainst(entry, playlists)
        // Example: the stored id "a" is gone, but identity matches playlist "b", so the entry is
        // rewritten to "b" with fresh keys and labels and its original chosenAtMs. Because persist
        // resets memoStoreRaw to null, the next call clears the memo and resolves again, this time
        // matching "b" by id.
        if (resolved != null && resolved != entry.subscriptionId) {
            playlists.firstOrNull { it.id == resolved }?.let { playlist ->
                write(
                    prefs, pid, entry.copy(
                        subscriptionId = resolved,
                        identity = ProfileDataSyncManager.subscriptionIdentityKey(playlist.server, playlist.username),
                        softIdentity = ProfileDataSyncManager.subscriptionSoftIdentityKey(
                            playlist.username,
                            playlist.rawName,
                            playlist.name
                        ),
                        name = playlist.name.trim(),
                        rawName = playlist.rawName.trim()
                    )
                )
            }
        }
        synchronized(lock) { memoResolved[pid] = resolved }
        return resolved
    }

    /**
     * Prefers the resolved id but falls back to the stored id when nothing matches. It returns
     * null only when the profile has no entry or the stored id is blank.
     */
    fun scopeChoice(prefs: SharedPreferences, profileId: String): String? {
        val pid = profileId.trim()
        if (pid.isBlank()) return null
        val entry = load(prefs)[pid] ?: return null
        return resolvedChoice(prefs, pid) ?: entry.subscriptionId.takeIf { it.isNotBlank() }
    }

    /**
     * Returns null both when no prefs are attached and when resolution throws.
     */
    fun scopeChoiceOrNull(profileId: String): String? =
        attachedPrefs?.let { prefs ->
            runCatching { scopeChoice(prefs, profileId) }.getOrNull()
        }

    /**
     * Example: no choice yet, two playlists with server, username and password all set and a third
     * missing its password gives a count of 2, so the answer is true; a single complete playlist
     * gives false.
     */
    fun needsEntryChoice(prefs: SharedPreferences, profileId: String, playlists: List<XtreamPlaylist>): Boolean {
        if (hasChoice(prefs, profileId)) return false
        val xtream = playlists.count {
            it.server.isNotBlank() && it.username.isNotBlank() && it.password.isNotBlank()
        }
        return xtream > 1
    }

    /**
     * A null or blank id removes the profile's entry instead of storing it.
     */
    fun recordChoice(prefs: SharedPreferences, profileId: String, subscriptionId: String?) {
        val pid = profileId.trim()
        if (pid.isBlank()) return
        val id = subscriptionId?.trim().orEmpty()
        if (id.isBlank()) {
            removeProfile(prefs, pid)
            return
        }
        // When no playlist has this id, the entry is still written but with empty identity keys
        // and labels, so later resolution can only succeed by exact id.
        val playlist = XtreamPlaylists.load(prefs).firstOrNull { it.id == id }
        write(
            prefs, pid,
            BoxSubscriptionChoice(
                subscriptionId = id,
                identity = playlist?.let {
                    ProfileDataSyncManager.subscriptionIdentityKey(it.server, it.username)
                }.orEmpty(),
                softIdentity = playlist?.let {
                    ProfileDataSyncManager.subscriptionSoftIdentityKey(it.username, it.rawName, it.name)
                }.orEmpty(),
                name = playlist?.name?.trim().orEmpty(),
                rawName = playlist?.rawName?.trim().orEmpty(),
                chosenAtMs = System.currentTimeMillis()
            )
        )
    }

    /**
     * Returns without rewriting when the profile has no entry.
     */
    fun removeProfile(prefs: SharedPreferences, profileId: String) {
        val pid = profileId.trim()
        if (pid.isBlank()) return
        synchronized(lock) {
            val current = load(prefs)
            if (!current.containsKey(pid)) return
            persist(prefs, current - pid)
        }
    }

    /**
     * Only entries pointing at removedId change; other entries are copied unchanged. If no entry
     * points at removedId, nothing is written.
     */
    fun handleSubscriptionRemoved(
        prefs: SharedPreferences,
        removedId: String,
        remaining: List<XtreamPlaylist>
    ) {
        val removed = removedId.trim()
        if (removed.isBlank()) return
        synchronized(lock) {
            val current = load(prefs)
            if (current.values.none { it.subscriptionId == removed }) return
            val next = HashMap<String, BoxSubscriptionChoice>(current.size)
            // Each affected entry is resolved with its id blanked, so the removed id cannot match
            // directly and only identity, soft identity or label can pick a remaining playlist.
            for ((profileId, entry) in current) {
                if (entry.subscriptionId != removed) {
                    next[profileId] = entry
                    continue
                }
                // Entries that cannot be matched to a remaining playlist are dropped.
                val resolved = resolveAgainst(entry.copy(subscriptionId = ""), remaining)
                    ?.let { id -> remaining.firstOrNull { it.id == id } }
                // The new entry keeps chosenAtMs but takes its id, keys and labels from the
                // matched playlist.
                if (resolved != null) {
                    next[profileId] = entry.copy(
                        subscriptionId = resolved.id,
                        identity = ProfileDataSyncManager.subscriptionIdentityKey(
                            resolved.server,
                            resolved.username
                        ),
                        softIdentity = ProfileDataSyncManager.subscriptionSoftIdentityKey(
                            resolved.username,
                            resolved.rawName,
                            resolved.name
                        ),
                        name = resolved.name.trim(),
                        rawName = resolved.rawName.trim()
                    )
                }
            }
            persist(prefs, next)
        }
    }

    /**
     * Entries whose id is still present are kept as they are, and all others go through the same
     * re-matching as in handleSubscriptionRemoved. With an empty remaining list, every entry is
     * dropped and an empty object is persisted.
     */
    fun handleSubscriptionsReplaced(prefs: SharedPreferences, remaining: List<XtreamPlaylist>) {
        synchronized(lock) {
            val current = load(prefs)
            if (current.isEmpty()) return
            val ids = remaining.map { it.id }.toHashSet()
            if (current.values.all { it.subscriptionId in ids }) return
            val next = HashMap<String, BoxSubscriptionChoice>(current.size)
            for ((profileId, entry) in current) {
                if (entry.subscriptionId in ids) {
                    next[profileId] = entry
                    continue
                }
                val resolved = resolveAgainst(entry.copy(subscriptionId = ""), remaining)
                    ?.let { id -> remaining.firstOrNull { it.id == id } }
                if (resolved != null) {
                    next[profileId] = entry.copy(
                        subscriptionId = resolved.id,
                        identity = ProfileDataSyncManager.subscriptionIdentityKey(
                            resolved.server,
                            resolved.username
                        ),
                        softIdentity = ProfileDataSyncManager.subscriptionSoftIdentityKey(
                            resolved.username,
                            resolved.rawName,
                            resolved.name
                        ),
                        name = resolved.name.trim(),
                        rawName = resolved.rawName.trim()
                    )
                }
            }
            persist(prefs, next)
        }
    }

    /**
     * KEY_SEEDED is left as it is, so once a seeding pass has fully succeeded,
     * seedFromProfilesOnce will not refill the store after it is cleared.
     */
    fun clearAll(prefs: SharedPreferences) {
        synchronized(lock) {
            prefs.edit().remove(KEY).apply()
            cache = null
            memoStoreRaw = null
            memoPlaylistsRaw = null
            memoResolved.clear()
        }
    }

    /**
     * The flag is checked once without the lock and again inside it, so concurrent callers seed at
     * most once per success. Existing entries win over profile data. Profiles with a blank id or
     * no subscription are skipped without blocking success, and only an id with no matching
     * playlist keeps the flag unset.
     */
    fun seedFromProfilesOnce(
        prefs: SharedPreferences,
        profiles: List<UserProfile>,
        playlists: List<XtreamPlaylist>
    ) {
        if (prefs.getBoolean(KEY_SEEDED, false)) return
        synchronized(lock) {
            if (prefs.getBoolean(KEY_SEEDED, false)) return
            val existing = load(prefs)
            val next = HashMap(existing)
            var allSucceeded = true
            val byId = playlists.associateBy { it.id }
            val now = System.currentTimeMillis()
            for (profile in profiles) {
                val pid = profile.id.trim()
                if (pid.isBlank() || next.containsKey(pid)) continue
                val sid = profile.subscriptionId?.trim().orEmpty()
                if (sid.isBlank()) continue
                val playlist = byId[sid]
                if (playlist == null) {
                    allSucceeded = false
                    continue
                }
                next[pid] = BoxSubscriptionChoice(
                    subscriptionId = playlist.id,
                    identity = ProfileDataSyncManager.subscriptionIdentityKey(playlist.server, playlist.username),
                    softIdentity = ProfileDataSyncManager.subscriptionSoftIdentityKey(
                        playlist.username,
                        playlist.rawName,
                        playlist.name
                    ),
                    name = playlist.name.trim(),
                    rawName = playlist.rawName.trim(),
                    chosenAtMs = now
                )
            }
            // Map equality compares every BoxSubscriptionChoice field, so a pass that adds nothing
            // skips the write.
            if (next != existing) {
                persist(prefs, next)
            } else {
                // The memo is still reset here, so resolvedChoice recomputes against the current
                // playlists on its next call.
                invalidateMemoLocked()
            }
            // Seeding is retried later while some referenced subscription is still missing.
            if (allSucceeded) {
                prefs.edit().putBoolean(KEY_SEEDED, true).apply()
            }
        }
    }

    /**
     * Returns null for an empty list. Several identity matches are narrowed by label, while a soft
     * identity is used only when exactly one playlist has it. In the label map, a later playlist
     * with the same normalized label replaces an earlier one, and entry.name is tried before
     * entry.rawName.
     */
    private fun resolveAgainst(entry: BoxSubscriptionChoice, playlists: List<XtreamPlaylist>): String? {
        if (playlists.isEmpty()) return null
        if (entry.subscriptionId.isNotBlank() && playlists.any { it.id == entry.subscriptionId }) {
            return entry.subscriptionId
        }
        if (entry.identity.isNotBlank()) {
            val identityMatches = playlists.filter {
                ProfileDataSyncManager.subscriptionIdentityKey(it.server, it.username) == entry.identity
            }
            identityMatches.resolveAgainstPickAmong(entry)?.let { return it }
        }
        if (entry.softIdentity.isNotBlank()) {
            val soft = playlists.filter {
                ProfileDataSyncManager.subscriptionSoftIdentityKey(it.username, it.rawName, it.name) == entry.softIdentity
            }
            if (soft.size == 1) return soft.first().id
        }
        val byName = playlists.flatMap { p ->
            listOf(p.name, p.rawName).mapNotNull { name ->
                val key = normalizeLabel(name)
                key.takeIf { it.isNotBlank() }?.let { it to p.id }
            }
        }.toMap()
        return byName[normalizeLabel(entry.name)] ?: byName[normalizeLabel(entry.rawName)]
    }

    /**
     * One candidate is returned directly. With several, the first whose name or rawName equals the
     * entry's non-blank label wins, otherwise the first in list order.
     */
    private fun List<XtreamPlaylist>.resolveAgainstPickAmong(entry: BoxSubscriptionChoice): String? {
        if (isEmpty()) return null
        if (size == 1) return first().id
        val byName = firstOrNull { p ->
            val displayNorm = normalizeLabel(p.name)
            val rawNorm = normalizeLabel(p.rawName)
            (entry.name.isNotBlank() && displayNorm == normalizeLabel(entry.name)) ||
                (entry.rawName.isNotBlank() && rawNorm == normalizeLabel(entry.rawName))
        }
        if (byName != null) return byName.id
        return first().id
    }

    /**
     * Example: "  My  TV\tBox " becomes "my tv box"; null becomes the empty string.
     */
    private fun normalizeLabel(value: String?): String =
        value?.trim()?.lowercase(Locale.ROOT)?.replace(Regex("\\s+"), " ").orEmpty()

    /**
     * Data-class equality on all six fields lets an unchanged entry skip the rewrite and the memo
     * reset.
     */
    private fun write(prefs: SharedPreferences, profileId: String, entry: BoxSubscriptionChoice) {
        synchronized(lock) {
            val current = load(prefs)
            if (current[profileId] == entry) return
            persist(prefs, current + (profileId to entry))
        }
    }

    /**
     * The cache is keyed by the exact string written and holds a copy of the map, so callers that
     * later change their HashMap cannot alter it.
     */
    private fun persist(prefs: SharedPreferences, map: Map<String, BoxSubscriptionChoice>) {
        val root = JSONObject()
        for ((profileId, entry) in map) {
            root.put(
                profileId,
                JSONObject().apply {
                    put(FIELD_SUBSCRIPTION_ID, entry.subscriptionId)
                    put(FIELD_IDENTITY, entry.identity)
                    put(FIELD_SOFT_IDENTITY, entry.softIdentity)
                    put(FIELD_NAME, entry.name)
                    put(FIELD_RAW_NAME, entry.rawName)
                    put(FIELD_CHOSEN_AT_MS, entry.chosenAtMs)
                }
            )
        }
        val raw = root.toString()
        prefs.edit().putString(KEY, raw).apply()
        cache = CacheEntry(raw, map.toMap())
        invalidateMemoLocked()
    }

    /**
     * The caller must hold lock; persist and seedFromProfilesOnce both call this inside it.
     */
    private fun invalidateMemoLocked() {
        memoStoreRaw = null
        memoPlaylistsRaw = null
        memoResolved.clear()
    }

    /**
     * Malformed JSON yields an empty map rather than an exception. Blank profile ids, non-object
     * values and entries with a blank subscriptionId are skipped.
     */
    private fun parse(raw: String): Map<String, BoxSubscriptionChoice> =
        runCatching {
            val root = JSONObject(raw)
            buildMap {
                val keys = root.keys()
                while (keys.hasNext()) {
                    val profileId = keys.next().trim()
                    if (profileId.isBlank()) continue
                    val obj = root.optJSONObject(profileId) ?: continue
                    val subscriptionId = obj.optString(FIELD_SUBSCRIPTION_ID).trim()
                    if (subscriptionId.isBlank()) continue
                    put(
                        profileId,
                        BoxSubscriptionChoice(
                            subscriptionId = subscriptionId,
                            identity = obj.optString(FIELD_IDENTITY).trim(),
                            softIdentity = obj.optString(FIELD_SOFT_IDENTITY).trim(),
                            name = obj.optString(FIELD_NAME).trim(),
                            rawName = obj.optString(FIELD_RAW_NAME).trim(),
                            chosenAtMs = obj.optLong(FIELD_CHOSEN_AT_MS, 0L).coerceAtLeast(0L)
                        )
                    )
                }
            }
        }.getOrDefault(emptyMap())
}
