package com.callalor.tv.erictvinstaller.iptv

/**
 * Small pure policy for low-priority TMDB preview work.
 *
 * It bounds bursts to at most one TMDB request every [intervalMs], throttles
 * the current focused item when the eligible frontier has another candidate,
 * and remembers eligible or unresolved candidates only up to [maxEntries].
 * The caller must pass a stable monotonic millisecond clock.
 */
internal class StartupAutomaticAliasQueue(
    private val intervalMs: Long = 2_000L,
    private val retryMs: Long = 60_000L,
    private val maxEntries: Int = 96,
) {
    private val eligibleAfter = LinkedHashMap<StartupAliasQueueKey, Long>()
    private var lastRequestAt: Long? = null
    private var lastServed: StartupAliasQueueKey? = null
    private var consecutiveFocused = 0

    init {
        // These floors keep requests at least 2 s apart and cap remembered keys at 96.
        require(
            intervalMs >= 2_000L &&
                retryMs >= intervalMs &&
                maxEntries in 1..96,
        )
    }

    /**
     * Select one item from the visible candidate frontier only. Focus is served first, but two
     * consecutive focused requests oblige the queue to test another eligible item when one exists.
     */
    fun next(
        displayedPending: List<StartupAliasQueueKey>,
        focused: StartupAliasQueueKey?,
        nowMs: Long,
    ): StartupAliasQueueKey? {
        // A clock earlier than the last request skips the throttle instead of blocking. With
        // last=10_000 and intervalMs=2_000, nothing is served before 12_000.
        lastRequestAt?.let { last ->
            if (nowMs >= last && nowMs - last < intervalMs) return null
        }
        // Only the first 36 distinct displayed keys are considered, in display order.
        val ordered = displayedPending.distinct().take(36)
        // Keys that were never remembered are eligible at once.
        val eligible = ordered.filter { nowMs >= (eligibleAfter[it] ?: Long.MIN_VALUE) }
        if (eligible.isEmpty()) return null

        val backgroundAvailable = focused == null || eligible.any { it != focused }
        // After two focused serves in a row, another eligible key must be served if one exists.
        val forceBackground = backgroundAvailable &&
            consecutiveFocused >= 2
        if (focused != null && focused in eligible && !forceBackground) return focused

        val previous = ordered.indexOf(lastServed).takeIf { it >= 0 }
        // Round-robin resumes just after the last served key. With 5 keys and the last served at
        // index 4, it starts at 0.
        val start = previous?.plus(1)?.rem(ordered.size) ?: 0
        val rotation = ordered.drop(start) + ordered.take(start)
        return rotation.firstOrNull { key ->
            key in eligible && (!forceBackground || key != focused)
        }
    }

    /** Mark a request as attempted before cancellation/failure can open a retry window. */
    fun recordRequest(
        key: StartupAliasQueueKey,
        focused: StartupAliasQueueKey?,
        nowMs: Long,
    ) {
        // The slot is taken before the outcome is known, so cancellation or failure cannot shorten
        // the interval.
        lastRequestAt = nowMs
        lastServed = key
        consecutiveFocused = if (key == focused) consecutiveFocused + 1 else 0
        // The key stays deferred for retryMs unless releaseCancelled reopens it sooner.
        remember(key, nowMs + retryMs)
    }

    /** Defer a candidate answered from local TMDB state for a short window. */
    fun deferLocal(key: StartupAliasQueueKey, nowMs: Long) {
        remember(key, nowMs + 5_000L)
    }

    /** A local page read consumes the global request slot and defers this frontier item. */
    fun recordLocalPage(
        key: StartupAliasQueueKey,
        focused: StartupAliasQueueKey?,
        nowMs: Long,
    ) {
        lastRequestAt = nowMs
        lastServed = key
        consecutiveFocused = if (key == focused) consecutiveFocused + 1 else 0
        deferLocal(key, nowMs)
    }

    /** Reopen a candidate that was displaced before TMDB could finish. */
    fun releaseCancelled(key: StartupAliasQueueKey, nowMs: Long) {
        remember(key, nowMs + intervalMs)
    }

    /** Cooldown retryable failures before requests are allowed again. */
    fun deferFailure(key: StartupAliasQueueKey, nowMs: Long) {
        remember(key, nowMs + retryMs)
    }

    private fun remember(key: StartupAliasQueueKey, eligibleAt: Long) {
        // Removing the key first moves it to the end, so eviction drops the least recently
        // remembered key.
        eligibleAfter.remove(key)
        eligibleAfter[key] = eligibleAt
        while (eligibleAfter.size > maxEntries) {
            eligibleAfter.remove(eligibleAfter.keys.first())
        }
    }

    internal fun size(): Int = eligibleAfter.size
}
