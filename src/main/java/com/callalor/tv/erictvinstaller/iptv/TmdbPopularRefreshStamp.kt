package com.callalor.tv.erictvinstaller.iptv

/** Success and attempt timestamps used by [TmdbPopularRefreshPolicy]. */
data class TmdbPopularRefreshStamp(
    val successAtMs: Long = 0L,
    val attemptedAtMs: Long = 0L,
)
