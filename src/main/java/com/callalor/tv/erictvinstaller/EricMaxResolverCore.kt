package com.callalor.tv.erictvinstaller

import android.content.SharedPreferences
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache of the in-app resolver: answers in memory until their TTL runs out (the oldest fetched are
 * pruned first), and the last known answer of each host in preferences, used when no node answers.
 */
internal object EricMaxResolverCore {
    private const val MAX_ENTRIES = 256
    private const val MAX_KNOWN = 64

    /** A stored known answer: when it was fetched (wall clock) and its addresses. */
    class Known(val wallMs: Long, val addresses: List<InetAddress>)

    /** A cached answer, fresh until [expiresAt]. */
    class Entry(val addresses: List<InetAddress>, val expiresAt: Long, val fetchedAt: Long)

    private val cache = ConcurrentHashMap<String, Entry>()

    /** Preferences holding the known answers (host -> "wallMs|ip,ip"); none until the app sets them. */
    @Volatile var knownAnswers: SharedPreferences? = null

    fun fresh(host: String, nowMs: Long): List<InetAddress>? =
        cache[host]?.takeIf { it.expiresAt > nowMs }?.addresses

    fun put(host: String, addresses: List<InetAddress>, ttlMs: Long, nowMs: Long, wallMs: Long) {
        cache[host] = Entry(addresses, nowMs + ttlMs, nowMs)
        if (cache.size > MAX_ENTRIES) {
            cache.entries.sortedWith(PruneByFetchedAtComparator<String>())
                .take(cache.size - MAX_ENTRIES).forEach { cache.remove(it.key) }
        }
        val prefs = knownAnswers ?: return
        val encoded = EricMaxKnownAnswerFormat.encode(wallMs, addresses) ?: return
        val edit = prefs.edit().putString(host, encoded)
        val all = prefs.all
        if (all.size >= MAX_KNOWN && !all.containsKey(host)) {
            all.entries.sortedWith(PrefsKnownAnswersPutComparator<String>())
                .take(all.size - MAX_KNOWN + 1).forEach { edit.remove(it.key) }
        }
        edit.apply()
    }

    fun known(host: String): Known? =
        EricMaxKnownAnswerFormat.decode(host, runCatching { knownAnswers?.getString(host, null) }.getOrNull())
}
