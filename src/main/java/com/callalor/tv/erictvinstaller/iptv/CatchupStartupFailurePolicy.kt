/*
 * Tests whether end-reached follows a nonzero error time within the window; for example, error
 * 5000 and end 5800 give true.
 */
package com.callalor.tv.erictvinstaller.iptv

object CatchupStartupFailurePolicy {
    const val ECHO_WINDOW_MS = 1_000L

    fun endReachedEchoesError(errorAtMs: Long, endReachedAtMs: Long, windowMs: Long = ECHO_WINDOW_MS): Boolean =
        errorAtMs > 0L && endReachedAtMs >= errorAtMs && endReachedAtMs - errorAtMs < windowMs
}
