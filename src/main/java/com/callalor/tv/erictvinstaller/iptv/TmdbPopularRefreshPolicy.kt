package com.callalor.tv.erictvinstaller.iptv

/** Freshness policy for TMDB popular home rows. */
object TmdbPopularRefreshPolicy {
    /** Twelve hours: how long a successful refresh stays fresh. */
    const val REFRESH_MS: Long = 12L * 60L * 60L * 1000L

    /** Minimum cool-down between refresh attempts. */
    const val RETRY_MS: Long = 15L * 60L * 1000L

    fun shouldFetch(
        stamp: TmdbPopularRefreshStamp,
        nowMs: Long,
        hasData: Boolean,
        windowMs: Long = REFRESH_MS,
    ): Boolean {
        // Fresh data is never refetched; with no data, only the retry cool-down applies.
        if (hasData && isFresh(stamp.successAtMs, nowMs, windowMs)) return false
        // A zero stamp, or a clock that went backwards, allows an immediate retry. Attempted at
        // 1,000,000 and now 1,600,000 gives 600,000 < 900,000, so no fetch.
        return stamp.attemptedAtMs <= 0L ||
            nowMs < stamp.attemptedAtMs ||
            nowMs - stamp.attemptedAtMs >= RETRY_MS
    }

    /** Resets the stamp when the stored scope differs from the requested one. */
    fun scopedStamp(
        storedScope: String?,
        requestScope: String,
        stamp: TmdbPopularRefreshStamp,
    ): TmdbPopularRefreshStamp =
        if (storedScope == requestScope) stamp else TmdbPopularRefreshStamp()

    /**
     * A success stamped later than nowMs counts as stale.
     */
    fun isFresh(successAtMs: Long, nowMs: Long, windowMs: Long = REFRESH_MS): Boolean =
        successAtMs > 0L && nowMs >= successAtMs && nowMs - successAtMs < windowMs
}
