/*
 * Persists, per scope and series, the latest acknowledged server modified-at timestamp as a Long
 * entry in the preferences returned by WatchedStore.prefsFor. Keys are built and parsed by the
 * top-level helpers in this package, and both acknowledge and mergeMax only ever raise a stored
 * value. The writing methods (acknowledge, mergeMax, pruneExpired) share one lock, so within this
 * process their read-compare-write steps never interleave. Reads take no lock.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

object SeriesUpdateAcknowledgementStore {
    /**
     * Guards read-then-write sequences; apply() updates the in-memory map at once, so a later
     * locked read already sees the new value.
     */
    private val lock = Any()

    fun prefsFor(context: Context): SharedPreferences = WatchedStore.prefsFor(context)

    fun scopeId(profileId: String, playlistId: String): String = UserDataScope.id(profileId, playlistId)

    fun ownsKey(key: String): Boolean = isSeriesUpdateAcknowledgementNamespaceKey(key)

    fun acknowledgedModifiedAtMs(prefs: SharedPreferences, scopeId: String, seriesId: Int): Long {
        val key = seriesUpdateAcknowledgementStorageKey(scopeId, seriesId)
        if (key.isBlank()) return 0L
        // Yields 0 for an invalid scope or id, a missing key, a non-Long value (getLong throws,
        // caught here) or a negative value.
        return runCatching { prefs.getLong(key, 0L) }.getOrDefault(0L).coerceAtLeast(0L)
    }

    fun loadForScope(prefs: SharedPreferences, scopeId: String): Map<Int, Long> {
        val requestedScope = scopeId.trim()
        if (!UserDataScope.isScoped(requestedScope)) return emptyMap()
        // The trailing colon stops scope "a" from matching keys of scope "ab", but a scope id
        // containing a colon could still share this prefix, so the parsed scope is compared again
        // below.
        val prefix = "$SERIES_UPDATE_ACK_KEY_PREFIX$requestedScope:"
        val all = prefs.all
        if (all.isEmpty()) return emptyMap()

        val out = HashMap<Int, Long>()
        all.forEach { (key, rawValue) ->
            if (!key.startsWith(prefix)) return@forEach
            val parsed = parseSeriesUpdateAcknowledgementKey(key) ?: return@forEach
            if (parsed.scopeId != requestedScope) return@forEach
            val value = rawValue as? Long ?: return@forEach
            // Keeps only positive values; the max check matters when two raw keys parse to the
            // same series, e.g. ":007" and ":7".
            if (value > 0L && value > (out[parsed.seriesId] ?: 0L)) {
                out[parsed.seriesId] = value
            }
        }
        return out
    }

    fun acknowledge(
        prefs: SharedPreferences,
        scopeId: String,
        seriesId: Int,
        serverModifiedAtMs: Long,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        val key = seriesUpdateAcknowledgementStorageKey(scopeId, seriesId)
        // Invalid keys, and timestamps already outside the retention window, are rejected without
        // touching storage.
        if (key.isBlank() || isExpiredSeriesUpdateAcknowledgement(serverModifiedAtMs, nowMs)) return false
        return synchronized(lock) {
            val current = runCatching { prefs.getLong(key, 0L) }.getOrDefault(0L)
            // Only a strictly newer timestamp is written: with 1000 stored, 1000 returns false,
            // while 1001 writes and returns true.
            if (current >= serverModifiedAtMs) return@synchronized false
            prefs.edit().putLong(key, serverModifiedAtMs).apply()
            true
        }
    }

    fun mergeMax(
        prefs: SharedPreferences,
        candidatesByStorageKey: Map<String, Long>,
        nowMs: Long = System.currentTimeMillis()
    ): Int = synchronized(lock) {
        // Merging into an empty map drops unparseable keys and expired values and keeps the
        // highest value per key.
        val merged = mergeSeriesUpdateAcknowledgementMaps(emptyMap(), candidatesByStorageKey, nowMs)
        if (merged.isEmpty()) return@synchronized 0
        val editor = prefs.edit()
        var changed = 0
        merged.forEach { (key, value) ->
            val current = runCatching { prefs.getLong(key, 0L) }.getOrDefault(0L)
            // Values are only raised, never lowered; all raises go out in one apply, and the count
            // of raised keys is returned.
            if (value > current) {
                editor.putLong(key, value)
                changed++
            }
        }
        if (changed > 0) editor.apply()
        changed
    }

    fun pruneExpired(
        prefs: SharedPreferences,
        nowMs: Long = System.currentTimeMillis()
    ): Int = synchronized(lock) {
        val expiredKeys = prefs.all.mapNotNull { (key, value) ->
            if (!ownsKey(key)) return@mapNotNull null
            val parsed = parseSeriesUpdateAcknowledgementKey(key)
            val timestamp = value as? Long
            // An owned key is removed when it fails to parse, holds a non-Long value, or holds a
            // value that is non-positive or older than the retention window; returns the number
            // removed.
            if (parsed != null && timestamp != null && !isExpiredSeriesUpdateAcknowledgement(timestamp, nowMs)) {
                null
            } else {
                key
            }
        }
        if (expiredKeys.isEmpty()) return@synchronized 0
        prefs.edit().apply { expiredKeys.forEach { remove(it) } }.apply()
        expiredKeys.size
    }
}
