package com.callalor.tv.erictvinstaller.iptv.remote

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Bus local des demandes de synchronisation du compte et de leur achèvement.
 */
object AccountRefreshSignal {
    private val sequence = AtomicLong(0)
    /**
     * The seq 0 placeholder is never pending (isPending needs seq > 0), so collectors ignore the
     * initial value.
     */
    private val requestsState = MutableStateFlow(AccountRefreshRequest(0, "", 0))
    val requests: StateFlow<AccountRefreshRequest> = requestsState
    private val completedState = MutableStateFlow(0L)
    val completed: StateFlow<Long> = completedState
    @Volatile
    private var lastCompletionLaunchedValue = true
    /**
     * Plages de seq complétées sans relecture lancée (boîtier occupé) ; seules les
     * [MAX_NOT_LAUNCHED_RANGES] plus récentes sont gardées.
     */
    private val notLaunchedRanges = ArrayDeque<LongRange>()
    /** Vrai si la dernière demande complétée a réellement été lancée. */
    val lastCompletionLaunched: Boolean get() = lastCompletionLaunchedValue
    @Volatile
    private var handledSeq = 0L

    @Synchronized
    fun request(
        reason: String,
        nowMs: Long = System.currentTimeMillis(),
        reuseInFlightPull: Boolean = false
    ): AccountRefreshRequest {
        // Reuse is granted only if the request being replaced is no longer pending or was itself
        // reusable.
        val current = requestsState.value
        val request = AccountRefreshRequest(
            seq = sequence.incrementAndGet(),
            reason = reason.trim(),
            atMs = nowMs,
            reuseInFlightPull = reuseInFlightPull && (!isPending(current) || current.reuseInFlightPull)
        )
        // StateFlow keeps only the latest value. A newer request replaces an unhandled one, and
        // collectors see only the newer seq.
        requestsState.value = request
        return request
    }

    fun isPending(request: AccountRefreshRequest): Boolean =
        request.seq > 0 && request.seq > handledSeq

    @Synchronized
    fun markHandled(request: AccountRefreshRequest): Boolean {
        if (!isPending(request)) return false
        handledSeq = request.seq
        return true
    }

    /** Instant de la dernière pull réussie (0 si aucune). */
    @Volatile
    private var lastSuccessfulPullAtMsValue = 0L
    val lastSuccessfulPullAtMs: Long get() = lastSuccessfulPullAtMsValue

    fun markPullSucceeded(nowMs: Long = System.currentTimeMillis()) {
        lastSuccessfulPullAtMsValue = nowMs
    }

    /** Vrai si une pull réussie depuis la demande la sert déjà (demandes réutilisables seulement). */
    fun servedByLaterPull(request: AccountRefreshRequest): Boolean {
        if (!request.reuseInFlightPull) return false
        val successAt = lastSuccessfulPullAtMsValue
        // A pull in the same millisecond as the request counts as serving it.
        return successAt > 0L && successAt >= request.atMs
    }

    @Synchronized
    fun markCompleted(request: AccountRefreshRequest, launched: Boolean = true) {
        // Repeated or out-of-order completions are ignored, so completed only increases.
        if (request.seq > completedState.value) {
            // Sans lancement, la plage [précédent+1, seq] est mémorisée.
            val previous = completedState.value
            lastCompletionLaunchedValue = launched
            if (!launched) {
                // Covers every seq since the last completion. With 4 completed and seq 7 not
                // launched, 5..7 is stored, since 5 and 6 were replaced by 7.
                notLaunchedRanges.addLast(previous + 1..request.seq)
                // Past 8 ranges the oldest is dropped, and its seqs then read as launched.
                while (notLaunchedRanges.size > MAX_NOT_LAUNCHED_RANGES) {
                    notLaunchedRanges.removeFirst()
                }
            }
            completedState.value = request.seq
        }
    }

    /**
     * Vrai si [seq] est complétée et appartient à une plage encore mémorisée de demandes
     * complétées sans relecture lancée.
     */
    @Synchronized
    fun completedWithoutLaunch(seq: Long): Boolean {
        // Seq 0 or -1 (no relecture awaited, or reservation) is never reported as unlaunched.
        if (seq <= 0 || seq > completedState.value) return false
        if (notLaunchedRanges.isEmpty()) return false
        for (range in notLaunchedRanges) {
            if (range.first <= seq && seq <= range.last) return true
        }
        return false
    }

    fun isCompleted(request: AccountRefreshRequest): Boolean =
        request.seq > 0 && request.seq <= completedState.value

    @Synchronized
    internal fun resetForTests() {
        sequence.set(0L)
        handledSeq = 0L
        lastSuccessfulPullAtMsValue = 0L
        requestsState.value = AccountRefreshRequest(0L, "", 0L)
        completedState.value = 0L
        lastCompletionLaunchedValue = true
        notLaunchedRanges.clear()
    }

    const val MAX_NOT_LAUNCHED_RANGES = 8
}
