/*
 * Hands out shared locks so catalog syncs for the same profile and content type never overlap.
 * Locks are created on first request under one guard object and kept for the process lifetime, so
 * a key always yields the same instance. Catalog resets take every per-type mutex plus the
 * full-refresh mutex before running their block.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import com.callalor.tv.erictvinstaller.iptv.ContentType
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object XtreamCatalogSyncCoordinator {
    private val guard = Any()
    private val mutexes = mutableMapOf<String, Mutex>()

    /**
     * Swaps every character other than letters, digits and underscore for an underscore and falls
     * back to default. So null gives default, " tv-1 " gives tv_1, and ids differing only in
     * swapped characters share locks.
     */
    private fun profileKey(profileId: String?): String {
        val raw = profileId?.trim().orEmpty()
        val safe = raw
            .replace(Regex("[^A-Za-z0-9_]"), "_")
            .takeIf { it.isNotBlank() }
            ?: "default"
        return safe
    }

    fun mutex(profileId: String?, type: ContentType): Mutex {
        val key = "${profileKey(profileId)}:${type.name}"
        return synchronized(guard) {
            mutexes.getOrPut(key) { Mutex() }
        }
    }

    /**
     * Ignores profileId: every caller gets the same mutex under one fixed key.
     */
    fun fullRefreshMutex(profileId: String?): Mutex {
        val key = "GLOBAL:FULL_CATALOG"
        return synchronized(guard) {
            mutexes.getOrPut(key) { Mutex() }
        }
    }

    private val catalogResetMutex = Mutex()

    suspend fun <T> withExclusiveCatalogReset(
        profileIds: Collection<String>,
        block: suspend () -> T
    ): T {
        // null stands for the default profile; the rest are sorted so locks are always taken in the same order
        val keys = buildList {
            add(null)
            addAll(
                profileIds
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .sorted()
            )
        }
        // null and a profile named default both map to default, so distinct() drops the repeated
        // mutexes before locking.
        val targets = keys.flatMap { profileId ->
            listOf(
                mutex(profileId, ContentType.LIVE),
                mutex(profileId, ContentType.VOD),
                mutex(profileId, ContentType.SERIES)
            )
        }.distinct()

        // The outer mutex keeps two resets from interleaving their lock sequences. Mutex is not
        // reentrant, so block must not take any of these locks itself.
        return catalogResetMutex.withLock {
            val acquired = mutableListOf<Mutex>()
            var refreshAcquired = false
            try {
                targets.forEach { mutex ->
                    mutex.lock()
                    acquired += mutex
                }
                fullRefreshMutex(null).lock()
                refreshAcquired = true
                block()
            } finally {
                if (refreshAcquired) {
                    fullRefreshMutex(null).unlock()
                }
                // Only mutexes actually taken are released, newest first.
                acquired.asReversed().forEach { it.unlock() }
            }
        }
    }

    private val pendingLocks = mutableMapOf<String, Any>()

    /**
     * Blocks the thread rather than suspending. Scope is upper-cased, so vod and VOD share one
     * monitor.
     */
    fun <T> withPendingLock(profileId: String?, scope: String, block: () -> T): T {
        val key = "${profileKey(profileId)}:PENDING:${scope.uppercase()}"
        val lock = synchronized(guard) {
            pendingLocks.getOrPut(key) { Any() }
        }
        return synchronized(lock) {
            block()
        }
    }
}
