/*
 * Default millisecond timeouts and segment retry delays for the catch-up relay, each overridable
 * per instance.
 */
package com.callalor.tv.erictvinstaller.iptv

data class CatchupRelayTimings(
    val acceptFirstMs: Int = 15000,
    val requestHeadMs: Int = 5000,
    val retryDelaysMs: List<Long> = CatchupRelayPolicy.SEGMENT_RETRY_DELAYS_MS,
    val reconnectMs: Int = 45000,
    val parkAcceptMs: Int = 23000
)
