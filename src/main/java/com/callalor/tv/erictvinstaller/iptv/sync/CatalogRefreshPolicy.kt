package com.callalor.tv.erictvinstaller.iptv.sync

/**
 * Define both automatic catalog refresh trigger and hard deadline.
 *
 * The trigger is earlier than the deadline.
 */
object CatalogRefreshPolicy {
    const val LIVE_TRIGGER_MS: Long = 22 * 60 * 60 * 1000L
    const val LIVE_HARD_DEADLINE_MS: Long = 24 * 60 * 60 * 1000L
    const val VOD_SERIES_TRIGGER_MS: Long = 10 * 60 * 60 * 1000L
    const val VOD_SERIES_HARD_DEADLINE_MS: Long = 12 * 60 * 60 * 1000L

    /** Initial snapshot conservatively triggers a refresh. */
    fun isDue(lastFullSuccessMs: Long, nowMs: Long, triggerMs: Long): Boolean {
        // Zero or negative inputs, or a last success later than now, all count as due.
        if (triggerMs <= 0L || nowMs <= 0L || lastFullSuccessMs <= 0L || lastFullSuccessMs > nowMs) return true

        return nowMs - lastFullSuccessMs >= triggerMs
    }

    /**
     * Same check against the deadline: 23 h after success, Live is due (22 h) but not yet overdue
     * (24 h).
     */
    fun isHardOverdue(lastFullSuccessMs: Long, nowMs: Long, deadlineMs: Long): Boolean = isDue(lastFullSuccessMs, nowMs, deadlineMs)
}
