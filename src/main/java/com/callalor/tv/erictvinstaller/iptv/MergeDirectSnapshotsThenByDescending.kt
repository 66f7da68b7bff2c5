/*
 * Keeps the base order and breaks its ties by descending priority, because b's value is passed
 * first: priorities 3 and 7 put 7 ahead.
 */
package com.callalor.tv.erictvinstaller.iptv

class MergeDirectSnapshotsThenByDescending<T>(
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
