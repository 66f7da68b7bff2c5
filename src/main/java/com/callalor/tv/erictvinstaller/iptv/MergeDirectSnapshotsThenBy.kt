/*
 * Runs the base comparator first. Only its ties fall through to a comparison by title, with null
 * titles sorting before named ones.
 */
package com.callalor.tv.erictvinstaller.iptv

class MergeDirectSnapshotsThenBy<T>(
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
