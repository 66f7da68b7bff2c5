/*
 * Runs automatic trailer attempts one at a time. next picks a candidate, and then failed, ended or
 * cancel settles it. At most maxAttempts distinct keys are tried. Any known failure other than
 * CONFIRMED_UNAVAILABLE, a finished playback or cancel stops the plan for good, and after that
 * next returns null.
 */
package com.callalor.tv.erictvinstaller.iptv

class TrailerAutoAttemptPlan(private val maxAttempts: Int = 2) {
    private val attempted = linkedSetOf<String>()
    private var current: TrailerCandidate? = null
    private var stopped = false

    fun next(candidates: List<TrailerCandidate>, cachedFailure: (String) -> TrailerCandidateFailure?): TrailerCandidate? {
        if (stopped) return null
        // While a candidate is in flight, repeated calls return that same candidate instead of
        // starting another one.
        current?.let { return it }
        // With the default of 2, the plan stops once two keys have been tried; a negative limit is
        // treated as 0.
        if (attempted.size >= maxAttempts.coerceAtLeast(0)) {
            stopped = true
            return null
        }
        for (candidate in candidates) {
            if (candidate.cacheKey in attempted) continue
            val failure = cachedFailure(candidate.cacheKey)
            if (failure == TrailerCandidateFailure.CONFIRMED_UNAVAILABLE) continue
            // Any other known failure stops the automatic attempts.
            if (failure != null) {
                stopped = true
                return null
            }
            attempted += candidate.cacheKey
            current = candidate
            return candidate
        }
        return null
    }

    fun failed(candidate: TrailerCandidate, failure: TrailerCandidateFailure): Boolean {
        // Returns false when the plan has stopped or the candidate is not the current one, so the
        // report is ignored.
        if (stopped || current?.cacheKey != candidate.cacheKey) return false
        current = null
        if (failure != TrailerCandidateFailure.CONFIRMED_UNAVAILABLE) stopped = true
        return true
    }

    /**
     * A trailer that played to its end stops any further automatic attempts.
     */
    fun ended(candidate: TrailerCandidate) {
        if (current?.cacheKey == candidate.cacheKey) {
            current = null
            stopped = true
        }
    }

    fun cancel() { current = null; stopped = true }
    fun attempts(): Int = attempted.size
}
