/*
 * Orders PlayerLiveHistoryEntry values by playedAtMs, largest first, by swapping the compared
 * arguments; other types throw.
 */
package com.callalor.tv.erictvinstaller.iptv

private class PlayerLiveHistoryNestedSortedByDescending<T> : Comparator<T> {
    override fun compare(first: T, second: T) =
        compareValues(
            (second as PlayerLiveHistoryEntry).playedAtMs,
            (first as PlayerLiveHistoryEntry).playedAtMs
        )
}
