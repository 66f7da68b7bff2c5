package com.callalor.tv.erictvinstaller.iptv

/**
 * Process-wide single slot holding the current [TimeshiftChainTicket], together with a
 * consecutive failure counter that can disable the chain for a cooldown period.
 */
object TimeshiftChainRegistry {

    @Volatile private var ticket: TimeshiftChainTicket? = null

    /**
     * Single slot: a new ticket replaces the previous one even when it was for a different URL.
     */
    fun offer(newTicket: TimeshiftChainTicket) {
        ticket = newTicket
    }

    fun clear() {
        ticket = null
    }

    /**
     * The ticket applicable to [url], if the chain is still armed — null when no ticket is
     * registered for this URL, or when the chain was deactivated after repeated failures.
     */
    fun ticketFor(
        url: String?,
        nowElapsedMs: Long = System.nanoTime() / 1_000_000L,
    ): TimeshiftChainTicket? {
        // The cooldown check runs before the lookup, so a matching ticket is hidden while the
        // chain is disabled. nowElapsedMs must use the same monotonic clock as the values passed
        // to noteFailure.
        if (TimeshiftChainPolicy.disabledAfterFailures(
                consecutiveFailures, lastFailureElapsedMs, nowElapsedMs
            )
        ) return null
        val current = ticket ?: return null
        // A null url never matches. A ticket applies only to the exact URL it was offered for.
        return if (url != null && current.url == url) current else null
    }

    /** The ticket for [url] regardless of the failure-cooldown state. */
    fun peek(url: String?): TimeshiftChainTicket? {
        val current = ticket ?: return null
        return if (url != null && current.url == url) current else null
    }

    // --- consecutive failure counter ---

    const val FAILURE_COOLDOWN_MS = 6 * 60L * 60L * 1000L
    const val MAX_CONSECUTIVE_FAILURES = 2

    /**
     * Both fields are read by TimeshiftChainPolicy.disabledAfterFailures. noteSuccess resets only
     * the count.
     */
    @Volatile private var consecutiveFailures: Int = 0
    @Volatile private var lastFailureElapsedMs: Long = 0L

    fun noteFailure(nowElapsedMs: Long) {
        consecutiveFailures += 1
        lastFailureElapsedMs = nowElapsedMs
    }

    fun noteSuccess() {
        consecutiveFailures = 0
    }

    /** True if the chain is disabled after consecutive failures (cooldown policy defaults). */
    fun chainDisabledAfterFailures(nowElapsedMs: Long): Boolean =
        TimeshiftChainPolicy.disabledAfterFailures(
            consecutiveFailures, lastFailureElapsedMs, nowElapsedMs
        )
}
