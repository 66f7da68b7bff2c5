/*
 * Chains onto a base comparator. On a tie, the arguments are swapped so that higher priority comes
 * first: priorities 5 and 2 give compareValues(2, 5) < 0, which places 5 first.
 */
package com.callalor.tv.erictvinstaller.iptv

class DirectBroadcastsForDayThenByDescending<T>(
    private val base: java.util.Comparator<Any?>
) : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val firstResult = base.compare(a, b)
        if (firstResult != 0) return firstResult
        return kotlin.comparisons.compareValues(
            (b as TvSportsFrSnapshotStore.SportBroadcast)?.priority, 
            (a as TvSportsFrSnapshotStore.SportBroadcast)?.priority
        )
    }
}
