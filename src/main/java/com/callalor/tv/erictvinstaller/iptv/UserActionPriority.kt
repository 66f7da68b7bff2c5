/*
 * Tracks whether user-initiated work is running so that background coroutines can pause for it.
 * Callers bracket user work with beginUserAction and endUserAction, or with withUserAction; these
 * keep a shared count and record start and end times. Background code calls yieldIfNeeded, which
 * waits while shouldYield reports an active action or a short cooldown after one. All callers
 * share one instance from getInstance.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

class UserActionPriority private constructor() {

    private val activeCount = AtomicInteger(0)
    private val lastActionStartMs = AtomicLong(0L)
    private val lastActionEndMs = AtomicLong(0L)

    fun beginUserAction() {
        // Each overlapping action adds one, and the start time is overwritten, so the TTL counts
        // from the most recent begin.
        activeCount.incrementAndGet()
        lastActionStartMs.set(System.currentTimeMillis())
    }

    fun endUserAction() {
        val remaining = activeCount.decrementAndGet()
        // An unmatched end pushes the count below zero, and resetting it keeps later begins
        // counting from zero. The end time is stamped only once no action remains.
        if (remaining <= 0) {
            activeCount.set(0)
            lastActionEndMs.set(System.currentTimeMillis())
        }
    }

    fun isUserActive(): Boolean {
        val count = activeCount.get()
        if (count <= 0) return false
        val startedAt = lastActionStartMs.get()
        // A user action older than the TTL is treated as stale and cleared.
        if (System.currentTimeMillis() - startedAt > ACTION_TTL_MS) {
            // After this reset, a later endUserAction finds -1, resets it to 0 and stamps the end
            // time.
            activeCount.set(0)
            return false
        }
        return true
    }

    // Yields while a user action is active and for a short period right after it ends.
    fun shouldYield(): Boolean {
        if (isUserActive()) return true
        val endedAt = lastActionEndMs.get()
        val cooldownRemaining = System.currentTimeMillis() - endedAt
        // This is the time elapsed since the last end. For example, 200 ms gives true and 400 ms
        // gives false. If no action has ended, endedAt stays 0, the elapsed time is huge and the
        // result is false.
        return cooldownRemaining in 1..USER_YIELD_COOLDOWN_MS
    }

    suspend fun yieldIfNeeded() {
        while (shouldYield()) {
            // The coroutine re-checks every 500 ms.
            delay(YIELD_DELAY_MS)
        }
    }

    suspend fun <T> withUserAction(block: suspend () -> T): T {
        beginUserAction()
        try {
            return block()
        } finally {
            // Running this in finally releases the count even when the block throws or is
            // cancelled.
            endUserAction()
        }
    }

    companion object {
        private const val ACTION_TTL_MS = 10_000L
        private const val USER_YIELD_COOLDOWN_MS = 300L
        const val YIELD_DELAY_MS = 500L

        @Volatile
        private var instance: UserActionPriority? = null

        fun getInstance(): UserActionPriority {
            // The @Volatile field lets the unlocked first check see an instance created by another
            // thread.
            return instance ?: synchronized(this) {
                instance ?: UserActionPriority().also { instance = it }
            }
        }
    }
}
