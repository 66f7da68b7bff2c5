/*
 * Defers to the base comparator. When it reports equality, the broadcasts fall back to title
 * order, with null titles first.
 */
package com.callalor.tv.erictvinstaller.iptv

class OrderEventsForDisplayThenBy<T>(
    private val base: java.util.Comparator<Any?>
) : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val comparison = base.compare(a, b)
        if (comparison != 0) return comparison
        return kotlin.comparisons.compareValues(
            (a as TvSportsFrSnapshotStore.SportBroadcast)?.title, 
            (b as TvSportsFrSnapshotStore.SportBroadcast)?.title
        )
    }
}
