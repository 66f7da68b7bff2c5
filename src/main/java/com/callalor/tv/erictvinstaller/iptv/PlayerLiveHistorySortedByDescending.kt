/*
 * Puts the larger playedAtMs first; any element that is not a PlayerLiveHistoryEntry fails the
 * cast.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class PlayerLiveHistorySortedByDescending<T> : Comparator<T> {
    override fun compare(first: T, second: T) =
        compareValues(
            (second as PlayerLiveHistoryEntry).playedAtMs,
            (first as PlayerLiveHistoryEntry).playedAtMs
        )
}
