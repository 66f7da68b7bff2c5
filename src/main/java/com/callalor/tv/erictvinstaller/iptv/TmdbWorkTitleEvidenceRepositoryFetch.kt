/*
 * Looks up title evidence for a type and id, checking for a fresh cached entry before and again
 * after taking the shared lock. A caller that waited behind another load can then reuse that
 * result instead of loading again. Every result is stored in the cache, including null.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun TmdbWorkTitleEvidenceRepository.fetchEvidence(
    type: String,
    id: Int,
): TmdbWorkTitleEvidence? {
    val key = type to id
    freshEntry(key)?.let { return it.value }

    lock.withLock {
        coroutineContext.ensureActive()
        freshEntry(key)?.let { return it.value }

        // IO failures, and evidence whose type, id or titles do not match the request, become
        // null. That null is cached like any hit.
        val loadedEvidence = try {
            loader(type, id)
        } catch (error: CancellationException) {
            throw error
        } catch (ignored: IOException) {
            null
        }?.takeIf { evidence ->
            evidence.type == type && evidence.tmdbId == id && evidence.titles.isNotEmpty()
        }

        // This check runs again after the load, so a load that finishes after cancellation is not
        // stored.
        coroutineContext.ensureActive()
        synchronized(cacheMonitor) {
            cache[key] = TmdbWorkTitleEvidenceRepository.Entry(
                value = loadedEvidence,
                fetchedAtMillis = nowMillis(),
            )
            // Entries are evicted from the front of the map's iteration order until the size is
            // back within maxEntries.
            while (cache.size > maxEntries) {
                cache.remove(cache.entries.first().key)
            }
        }
        return loadedEvidence
    }
}
