/*
 * Immutable DNS probe tracker: next stores the new OK count, passes it and the old zero counter to
 * nextConsecutiveZero, then derives the badge from the count, that result and the previous badge.
 */
package com.callalor.tv.erictvinstaller.iptv

data class DnsProbeTrack(
    val lastOkCount: Int? = null,
    val consecutiveZero: Int = 0,
    val badge: DnsBadgeState = DnsBadgeState.PENDING,
) {
    fun next(okCount: Int): DnsProbeTrack {
        val nextConsecutiveZero = nextConsecutiveZero(consecutiveZero, okCount)
        return DnsProbeTrack(
            lastOkCount = okCount,
            consecutiveZero = nextConsecutiveZero,
            badge = dnsBadgeState(okCount, nextConsecutiveZero, badge),
        )
    }
}
