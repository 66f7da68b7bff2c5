/*
 * Deduplicates and rate-limits startup availability diagnostics. record cleans an event and stores
 * it as the latest observation for its scope, media and id in a bounded, insertion-ordered map. It
 * returns the event only if it is not a recent repeat and the fixed one-minute emit budget allows
 * it. Both methods synchronize on the instance, which guards the map and the window counters.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class StartupAvailabilityDiagnosticLedger(
    private val maxEntries: Int = 96,
    private val maxEmitsPerMinute: Int = 120,
    private val repeatAfterMs: Long = 60_000L
) {
    private data class Key(
        val scope: String,
        val media: StartupDiagnosticMedia,
        val id: Int
    )

    private data class Entry(
        val observed: StartupAvailabilityDiagnostic,
        val lastEmitted: StartupAvailabilityDiagnostic?,
        val emittedAt: Long?
    )

    /**
     * Each record removes and re-inserts its key, so the first key is the least recently recorded
     * and is the one evicted when the cap is exceeded.
     */
    private val entries = LinkedHashMap<Key, Entry>()
    private var minuteStarted: Long? = null
    private var emits = 0

    init {
        require(maxEntries in 1..256)
        require(maxEmitsPerMinute in 1..240)
        require(repeatAfterMs > 0L)
    }

    @Synchronized
    fun record(event: StartupAvailabilityDiagnostic, nowMs: Long): StartupAvailabilityDiagnostic? {
        if (nowMs < 0L || event.tmdbId <= 0 || !event.scope.matches(Regex("[0-9a-f]{32}"))) return null
        val safeEvent = event.copy(
            candidateId = event.candidateId?.takeIf { it > 0 },
            candidateCount = event.candidateCount?.coerceIn(0, 100_000),
            retryInMs = event.retryInMs?.coerceIn(0L, 3_600_000L)
        )
        val key = Key(safeEvent.scope, safeEvent.media, safeEvent.tmdbId)
        val previous = entries.remove(key)
        entries[key] = Entry(safeEvent, previous?.lastEmitted, previous?.emittedAt)
        while (entries.size > maxEntries) {
            entries.remove(entries.keys.first())
        }
        val startedAt = minuteStarted
        // The window restarts when none exists yet, when the clock went backwards, or once 60 s
        // have passed; for example, a window started at 1000 restarts at 61000.
        if (startedAt == null || nowMs < startedAt || nowMs - startedAt >= 60_000L) {
            minuteStarted = nowMs
            emits = 0
        }
        val lastEmittedAt = previous?.emittedAt
        // With the default repeatAfterMs, an identical event emitted at 10000 is dropped at 69999
        // but passes at 70000. A suppressed or rate-limited event is still stored as observed and
        // keeps the previous emit record.
        if (
            previous?.lastEmitted == safeEvent &&
            lastEmittedAt != null &&
            nowMs >= lastEmittedAt &&
            nowMs - lastEmittedAt < repeatAfterMs
        ) return null
        if (emits >= maxEmitsPerMinute) return null
        emits++
        entries[key] = Entry(safeEvent, safeEvent, nowMs)
        return safeEvent
    }

    @Synchronized
    fun snapshot(): List<StartupAvailabilityDiagnostic> = entries.values.map { it.observed }
}
