package com.callalor.tv.erictvinstaller.iptv

/**
 * Process-wide playback priority switch.
 *
 * This is a soft-lock (no queue): callers should check [isActive] and skip work.
 */
internal object PlaybackPriorityMode {
    private const val LOG_TAG = "EricTV.priority"
    private val lock = Any()

    @Volatile private var isCurrentlyActive: Boolean = false
    @Volatile private var deactivateAtMs: Long = 0L
    @Volatile private var isAnyPlaybackCurrentlyActive: Boolean = false

    /**
     * Clears any pending deadline so an earlier grace window cannot expire while playback runs
     * again.
     */
    fun activate(reason: String = "playback") {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            if (!isCurrentlyActive) {
                if (now < deactivateAtMs) {
                    // We were scheduled-off but quickly re-entered playback.
                }
                isCurrentlyActive = true
                deactivateAtMs = 0L
            } else {
                // Extend/keep active.
                deactivateAtMs = 0L
            }
        }
    }

    /**
     * Deactivate after a grace period.
     */
    fun scheduleDeactivate(graceMs: Long = 30_000L, reason: String = "playback_end") {
        val now = System.currentTimeMillis()
        // A negative grace becomes 0, which makes isActive false at once.
        val newDeadline = now + graceMs.coerceAtLeast(0L)
        synchronized(lock) {
            // Only priority that is ON or already in grace enters a grace window, so after
            // forceDeactivate this does nothing. A repeat call restarts the deadline from now.
            if (isCurrentlyActive || deactivateAtMs != 0L) {
                isCurrentlyActive = false
                deactivateAtMs = newDeadline
            }
        }
    }

    /** Force immediate OFF. */
    fun forceDeactivate(reason: String = "force") {
        synchronized(lock) {
            isCurrentlyActive = false
            deactivateAtMs = 0L
        }
    }

    /** Global flag telling whether any playback is currently active. */
    fun setAnyPlaybackActive(active: Boolean) {
        // EPG cancellation fires only on a false-to-true change, so repeated true calls never
        // cancel again. This flag is kept outside `lock`.
        val becameActive = active && !isAnyPlaybackCurrentlyActive
        isAnyPlaybackCurrentlyActive = active
        if (becameActive) {
            // Playback must cancel any already-running EPG download immediately.
            XmlTvEpgStore.cancelCurrentDownloadIfAny("playback_started")
        }
    }

    val isAnyPlaybackActive: Boolean
        get() = isAnyPlaybackCurrentlyActive

    /** True when priority is ON (or within grace window after playback ended). */
    fun isActive(): Boolean {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            if (isCurrentlyActive) return true
            // A deadline of 0 means no window is pending.
            if (deactivateAtMs > 0L && now < deactivateAtMs) return true
            return false
        }
    }

    fun snapshot(): String {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            // Reads 0 when no deadline is set, because 0 minus now is coerced.
            val leftMs = (deactivateAtMs - now).coerceAtLeast(0L)
            return "active=$isCurrentlyActive graceLeftMs=$leftMs"
        }
    }
}
