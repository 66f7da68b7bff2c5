/*
 * Holds trailer failure state for the whole process, keyed by candidate cacheKey, plus one
 * auto-attempt plan per detail owner. revision is Compose state that goes up on every change to
 * the failures, so readers of it recompose.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object TrailerAvailability {
    private val failures = TrailerFailureCache()
    private val detailPlans = mutableMapOf<String, TrailerAutoAttemptPlan>()
    var revision by mutableStateOf(0)
        private set

    fun failure(candidate: TrailerCandidate): TrailerCandidateFailure? = failures[candidate.cacheKey]
    fun failure(key: String): TrailerCandidateFailure? = failures[key]
    fun autoPlan(owner: String): TrailerAutoAttemptPlan = detailPlans.getOrPut(owner) {
        // Keeps at most 8 plans; the earliest-inserted owner is removed and its plan cancelled
        // before the new plan is created.
        while (detailPlans.size >= 8) detailPlans.remove(detailPlans.keys.first())?.cancel()
        TrailerAutoAttemptPlan()
    }
    fun closeDetail(owner: String) { detailPlans.remove(owner)?.cancel() }
    fun isConfirmedUnavailable(candidate: TrailerCandidate): Boolean {
        // Read so that observers recompose when failures change.
        revision
        return failure(candidate) == TrailerCandidateFailure.CONFIRMED_UNAVAILABLE
    }

    fun failed(candidate: TrailerCandidate, failure: TrailerCandidateFailure) {
        failures.put(candidate.cacheKey, failure)
        revision++
    }

    fun playable(candidate: TrailerCandidate) {
        // Clears a recorded failure once the candidate plays, and bumps revision only when
        // something was actually removed.
        if (failures[candidate.cacheKey] != null) {
            failures.remove(candidate.cacheKey)
            revision++
        }
    }
}
