/*
 * Fetches the program guide for one stream and time window, answering first from a per-stream
 * cache or a local 429 back-off. Both checks repeat under programGuideEpgMutex, so a caller that
 * queued behind a fetch reuses its result. The request also holds the profile's full-refresh
 * catalog mutex, which it waits on for at most 5 s. Results, errors included, are cached with a
 * TTL chosen by whether they failed, came back empty or hold programs.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import android.os.SystemClock
import com.callalor.tv.erictvinstaller.iptv.EpgProgram
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

internal suspend fun XtreamRepository.fetchProgramGuideEpg(
    streamId: Int,
    windowStartMs: Long,
    windowEndMs: Long
): Pair<String?, List<EpgProgram>> {
    if (streamId <= 0) {
        return "Fenetre du guide TV invalide." to emptyList()
    }
    if (windowStartMs <= 0L || windowEndMs <= windowStartMs) {
        return "Fenetre du guide TV invalide." to emptyList()
    }

    freshCachedEpg(windowStartMs, windowEndMs, streamId, System.currentTimeMillis())?.let { cached ->
        return cached.error to cached.programs
    }

    localRateLimitError(System.currentTimeMillis())?.let { retryError ->
        return retryError to emptyList()
    }

    programGuideEpgMutex.withLock {
        val nowMs = System.currentTimeMillis()
        freshCachedEpg(windowStartMs, windowEndMs, streamId, nowMs)?.let { cached ->
            return cached.error to cached.programs
        }

        localRateLimitError(nowMs)?.let { retryError ->
            return retryError to emptyList()
        }

        val catalogMutex = XtreamCatalogSyncCoordinator.fullRefreshMutex(profileId)
        // Wait up to 5 s for a running full catalog refresh to release its lock.
        val deadlineMs = SystemClock.elapsedRealtime() + 5_000L
        var acquiredCatalogMutex = catalogMutex.tryLock()
        // Polls with tryLock every 100 ms, or the shorter time left, so the wait cannot outlast
        // the deadline.
        while (!acquiredCatalogMutex) {
            val remainingMs = deadlineMs - SystemClock.elapsedRealtime()
            if (remainingMs <= 0L) break
            delay(minOf(100L, remainingMs))
            acquiredCatalogMutex = catalogMutex.tryLock()
        }
        if (!acquiredCatalogMutex) {
            // Not cached, so the next call retries.
            return "Guide TV temporairement en attente de la mise a jour du catalogue." to emptyList()
        }
        try {
            val api = buildApiFromPrefs()
            val fetched: Pair<String?, List<EpgProgram>> = if (api == null) {
                "Abonnement non configure" to emptyList()
            } else {
                val result = api.getProgramGuideEpg(
                    streamId,
                    windowStartMs,
                    windowEndMs,
                    coroutineContext[Job],
                    15_000L
                )
                // Stops here if the caller was cancelled during the request, before any back-off
                // or cache write.
                coroutineContext.ensureActive()
                if (result.httpCode == 429) {
                    programGuideEpgRateLimitedUntilMs =
                        System.currentTimeMillis() + programGuideEpgRateLimitBackoffMs
                }
                result.error to result.programs
            }
            coroutineContext.ensureActive()
            val (error, programs) = fetched
            // This message with no programs is returned uncached, like the wait failure above.
            if (
                error == "Guide TV temporairement en attente de la mise a jour du catalogue." &&
                programs.isEmpty()
            ) {
                return error to programs
            }
            synchronized(programGuideEpgCacheLock) {
                programGuideEpgCache[streamId] = XtreamRepository.ProgramGuideEpgCache(
                    updatedAtMs = System.currentTimeMillis(),
                    windowStartMs = windowStartMs,
                    windowEndMs = windowEndMs,
                    programs = programs,
                    error = error
                )
            }
            return error to programs
        } finally {
            // Runs on every exit, including cancellation, and is reached only after a successful
            // tryLock.
            catalogMutex.unlock()
        }
    }
}

/**
 * Returns the stream's entry only when its window matches exactly and it is younger than its TTL.
 */
private fun XtreamRepository.freshCachedEpg(
    windowStartMs: Long,
    windowEndMs: Long,
    streamId: Int,
    nowMs: Long
): XtreamRepository.ProgramGuideEpgCache? {
    val cached = synchronized(programGuideEpgCacheLock) { programGuideEpgCache[streamId] } ?: return null
    if (cached.windowStartMs != windowStartMs || cached.windowEndMs != windowEndMs) return null
    val ttlMs = when {
        cached.error != null -> programGuideEpgErrorTtlMs
        cached.programs.isEmpty() -> programGuideEpgEmptyTtlMs
        else -> programGuideEpgPositiveTtlMs
    }
    val ageMs = nowMs - cached.updatedAtMs
    // Age must lie in [0, ttl): with a 60000 ms TTL, an entry 60000 ms old is stale, and a
    // negative age after a clock change is a miss.
    return cached.takeIf { ageMs in 0L..<ttlMs }
}

/**
 * Non-null until the deadline set after an HTTP 429 has passed.
 */
private fun XtreamRepository.localRateLimitError(nowMs: Long): String? =
    if (nowMs < programGuideEpgRateLimitedUntilMs) {
        "Guide TV temporairement limite par le serveur."
    } else {
        null
    }
