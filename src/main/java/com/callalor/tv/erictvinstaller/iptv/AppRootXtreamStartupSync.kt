package com.callalor.tv.erictvinstaller.iptv

private const val BOOTSTRAP_MAX_ATTEMPTS = 2
private const val BOOTSTRAP_PHASE_TIMEOUT_MS = 60_000L
private const val BOOTSTRAP_RETRY_DELAY_MS = 3_000L
/**
 * 3,600,000 ms is one hour; the VOD limit of 5,400,000 ms is 90 minutes.
 */
private const val SERIES_BOOTSTRAP_TIMEOUT_MS = 3_600_000L
private const val VOD_BOOTSTRAP_TIMEOUT_MS = 5_400_000L
