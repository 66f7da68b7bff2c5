/*
 * Ties left by the base comparator are settled by priority, highest first. For example, priorities
 * 4 and 9 give compareValues(9, 4) > 0.
 */
package com.callalor.tv.erictvinstaller.iptv

class OrderEventsForDisplayThenByDescending<T>(
    private val base: java.util.Comparator<Any?>
) : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val comparison = base.compare(a, b)
        if (comparison != 0) return comparison
        return kotlin.comparisons.compareValues(
            (b as TvSportsFrSnapshotStore.SportBroadcast)?.priority, 
            (a as TvSportsFrSnapshotStore.SportBroadcast)?.priority
        )
    }
}
