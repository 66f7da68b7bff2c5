/*
 * Decides, per session key, when to issue a single acknowledgement attempt once
 * reduceRealEpisodeProgress marks the episode completed. onSample feeds samples through the
 * reducer and may return a new attempt. The caller reports that attempt's outcome through
 * onAcknowledgementResult, which either closes out the session or delays the next retry. One lock
 * guards all state, and a new session key or reset clears the request bookkeeping.
 */
package com.callalor.tv.erictvinstaller.iptv

/** Thread-safe wrapper around the verified-progress reducer. */
internal class RealEpisodeProgressGate(
    private val thresholdMs: Long = 3_000L,
    private val maxSampleGapMs: Long = 12_000L,
    private val retryDelayMs: Long = 12_000L,
    private val requestTimeoutMs: Long = 30_000L,
) {
    private val lock = Any()
    private var state = RealEpisodeProgressState()
    private var nextRequestId = 0L
    private var requestInFlight: SeriesUpdateAcknowledgementAttempt? = null
    private var requestStartedElapsedMs = 0L
    private var acknowledgementCompletedForSession: String? = null
    private var nextRetryElapsedMs = 0L

    init {
        require(thresholdMs > 0L)
        require(maxSampleGapMs > 0L)
        require(retryDelayMs >= 0L)
        require(requestTimeoutMs > 0L)
    }

    fun onSample(
        sessionKey: String,
        positionMs: Long,
        elapsedMs: Long,
    ): SeriesUpdateAcknowledgementAttempt? = synchronized(lock) {
        // Invalid samples are ignored without touching any state.
        if (sessionKey.isBlank() || positionMs < 0L || elapsedMs < 0L) return@synchronized null
        if (state.sessionKey != sessionKey) {
            requestInFlight = null
            requestStartedElapsedMs = 0L
            acknowledgementCompletedForSession = null
            nextRetryElapsedMs = 0L
        }
        state = reduceRealEpisodeProgress(
            previous = state,
            sessionKey = sessionKey,
            positionMs = positionMs,
            elapsedMs = elapsedMs,
            thresholdMs = thresholdMs,
            maxSampleGapMs = maxSampleGapMs,
        )
        // True when nothing is in flight or the current attempt is at least requestTimeoutMs old.
        // With the 30_000 default and a start at 10_000, a sample at 39_999 waits and one at
        // 40_000 issues a new attempt.
        val staleInFlight = requestInFlight?.let { elapsedMs - requestStartedElapsedMs >= requestTimeoutMs } ?: true
        if (
            state.completed &&
            acknowledgementCompletedForSession != sessionKey &&
            staleInFlight &&
            elapsedMs >= nextRetryElapsedMs
        ) {
            nextRequestId += 1L
            SeriesUpdateAcknowledgementAttempt(sessionKey, nextRequestId).also {
                requestInFlight = it
                requestStartedElapsedMs = elapsedMs
            }
        } else null
    }

    fun onAcknowledgementResult(
        attempt: SeriesUpdateAcknowledgementAttempt,
        success: Boolean,
        elapsedMs: Long,
    ) {
        synchronized(lock) {
            // A result for any attempt not equal to the one in flight, such as a superseded or
            // cleared one, is ignored.
            if (requestInFlight != attempt) return@synchronized
            requestInFlight = null
            requestStartedElapsedMs = 0L
            if (success) {
                acknowledgementCompletedForSession = attempt.sessionKey
            } else {
                // maxOf keeps a retry time that is already later. A failure at 50_000 with the
                // 12_000 default delay blocks new attempts until 62_000.
                nextRetryElapsedMs = maxOf(nextRetryElapsedMs, elapsedMs + retryDelayMs)
            }
        }
    }

    fun reset() {
        synchronized(lock) {
            state = RealEpisodeProgressState()
            requestInFlight = null
            requestStartedElapsedMs = 0L
            acknowledgementCompletedForSession = null
            nextRetryElapsedMs = 0L
        }
    }
}
