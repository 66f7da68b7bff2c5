package com.callalor.tv.erictvinstaller.iptv

/** Règles du relais catch-up local. */
object CatchupRelayPolicy {
    /** Attentes avant chaque nouvelle demande d'un segment refusé ou coupé. */
    val SEGMENT_RETRY_DELAYS_MS: List<Long> = listOf(500L, 1_000L, 2_000L)
}
