/*
 * Decides whether a timestamp is still recent. Full catalogues and non-empty caches stay fresh for
 * 12 hours, and empty caches for 2 hours.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object StartupAvailabilityFreshnessPolicy {
    const val FULL_CATALOG_MAX_AGE_MS = 12L * 60L * 60L * 1_000L
    const val POSITIVE_CACHE_MAX_AGE_MS = 12L * 60L * 60L * 1_000L
    const val EMPTY_CACHE_MAX_AGE_MS = 2L * 60L * 60L * 1_000L

    fun fullCatalogIsFresh(fullSuccessMs: Long, nowMs: Long): Boolean =
        isFresh(fullSuccessMs, nowMs, FULL_CATALOG_MAX_AGE_MS)

    fun cacheIsFresh(updatedAtMs: Long, nowMs: Long, empty: Boolean): Boolean =
        isFresh(
            updatedAtMs,
            nowMs,
            if (empty) EMPTY_CACHE_MAX_AGE_MS else POSITIVE_CACHE_MAX_AGE_MS
        )

    /**
     * Zero, negative and future timestamps are never fresh. The bound is inclusive, so an entry
     * exactly maxAgeMs old still counts.
     */
    fun isFresh(atMs: Long, nowMs: Long, maxAgeMs: Long): Boolean =
        atMs > 0L && nowMs >= atMs && maxAgeMs >= 0L && nowMs - atMs <= maxAgeMs
}
