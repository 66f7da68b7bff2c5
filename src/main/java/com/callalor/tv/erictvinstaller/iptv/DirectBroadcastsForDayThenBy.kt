/*
 * Chains onto a base comparator that is consulted first. Only when it returns zero are the two
 * broadcasts ordered by title, in ascending natural string order with null titles first.
 */
package com.callalor.tv.erictvinstaller.iptv

class DirectBroadcastsForDayThenBy<T>(
    private val base: java.util.Comparator<Any?>
) : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val firstResult = base.compare(a, b)
        if (firstResult != 0) return firstResult
        return kotlin.comparisons.compareValues(
            (a as TvSportsFrSnapshotStore.SportBroadcast)?.title, 
            (b as TvSportsFrSnapshotStore.SportBroadcast)?.title
        )
    }
}
