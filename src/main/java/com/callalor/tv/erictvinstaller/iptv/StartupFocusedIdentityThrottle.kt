package com.callalor.tv.erictvinstaller.iptv

/** Per-key cooldown for focused identity requests, with a bounded table of attempts. */
internal class StartupFocusedIdentityThrottle(
    private val cooldownMs: Long = 60_000L,
    /** Upper bound on tracked keys; the oldest reserved key is evicted first. */
    private val maxEntries: Int = 96
) {
    private data class Attempt(
        val atMs: Long,
        val candidateId: Int?,
        val completed: List<Completed> = emptyList()
    )

    private data class Completed(val candidate: TmdbCachedVariant, val atMs: Long)

    private val attemptedAt = LinkedHashMap<String, Attempt>()

    @Synchronized
    fun isDue(key: String, nowMs: Long): Boolean =
        attemptedAt[key]
            ?.let { previous ->
                // A clock that went backwards counts as due rather than keeping the key suppressed.
                nowMs < previous.atMs || nowMs - previous.atMs >= cooldownMs
            }
            ?: true

    @Synchronized
    fun reserve(key: String, nowMs: Long, candidateId: Int? = null): Boolean {
        val previous = attemptedAt[key]
        // A reservation is refused inside the cooldown. A clock that went backwards allows it,
        // matching isDue.
        if (previous != null && nowMs >= previous.atMs && nowMs - previous.atMs < cooldownMs) return false
        // Reinserting makes eviction LRU rather than first-watched; updating a key never drops a neighbour.
        attemptedAt.remove(key)
        // Completions recorded under the earlier attempt carry over to the new one.
        attemptedAt[key] = Attempt(nowMs, candidateId, previous?.completed.orEmpty())
        // At least the newest key always survives, even when maxEntries is zero or negative.
        while (attemptedAt.size > maxEntries.coerceAtLeast(1)) {
            attemptedAt.remove(attemptedAt.keys.first())
        }
        return true
    }

    /** Number of tracked keys. */
    @Synchronized
    internal fun size(): Int = attemptedAt.size

    /** Records a completed candidate for the key's current attempt, keeping the latest six. */
    @Synchronized
    fun markCandidateCompleted(key: String, candidate: TmdbCachedVariant, nowMs: Long) {
        val previous = attemptedAt[key] ?: return
        // Only the candidate this attempt reserved is recorded, and never with a time before the
        // attempt.
        if (previous.candidateId != candidate.streamId || nowMs < previous.atMs) return
        // Fields three, four, six and seven are cleared in the stored copy.
        val durable = candidate.copy(
            candidate.component1(),
            candidate.component2(),
            null,
            null,
            candidate.component5(),
            null,
            null,
            candidate.component8()
        )
        // Any earlier record of the same stream is replaced and only the six newest are kept.
        // Assigning to an existing key does not move it in eviction order.
        attemptedAt[key] = previous.copy(
            completed = previous.completed
                .filterNot { it.candidate.streamId == durable.streamId }
                .plus(Completed(durable, nowMs))
                .takeLast(6)
        )
    }

    /** True when the same candidate was completed for this key at or after [sinceMs]. */
    @Synchronized
    fun hasCompletedCandidate(key: String, candidate: TmdbCachedVariant, sinceMs: Long): Boolean =
        attemptedAt[key]?.completed.orEmpty().any {
            it.atMs >= sinceMs &&
                it.candidate.streamId == candidate.streamId &&
                it.candidate.displayName == candidate.displayName &&
                it.candidate.year == candidate.year
        }

    @Synchronized
    fun nextCandidate(key: String, candidateIds: List<Int>): Int? {
        if (candidateIds.isEmpty()) return null
        val previous = attemptedAt[key]?.candidateId
        // Candidates rotate, wrapping after the last. With ids [4, 7, 9] and 9 last reserved, the
        // next is 4. An unknown or absent id starts at the first.
        val index = candidateIds.indexOf(previous).takeIf { it >= 0 }?.let { (it + 1) % candidateIds.size } ?: 0
        return candidateIds[index]
    }
}
