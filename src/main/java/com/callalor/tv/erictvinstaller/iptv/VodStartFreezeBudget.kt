package com.callalor.tv.erictvinstaller.iptv

/** Window within which a second reload of the same VOD URL is refused. */
const val VOD_START_FREEZE_GUARD_WINDOW_MS = 600_000L

/**
 * Tracks automatic VOD start-freeze recovery reloads per URL, and caps them:
 * one transparent reload is allowed, a second reload of the same URL while the
 * guard window still covers the first one is refused.
 */
class VodStartFreezeBudget(private val windowMs: Long = VOD_START_FREEZE_GUARD_WINDOW_MS) {
    private var url: String? = null
    private var lastAtMs: Long = 0L

    @Synchronized
    fun exhausted(url: String, nowMs: Long): Boolean {
        // True once a reload of this URL was noted and the latest one is within
        // windowMs; e.g. a note at 1000 gives true until 601000.
        return this.url == url && lastAtMs > 0L && nowMs - lastAtMs <= windowMs
    }

    @Synchronized
    fun note(url: String, nowMs: Long) {
        // A new URL replaces the old one, so only the latest reload of the current URL counts.
        this.url = url
        lastAtMs = nowMs
    }
}
