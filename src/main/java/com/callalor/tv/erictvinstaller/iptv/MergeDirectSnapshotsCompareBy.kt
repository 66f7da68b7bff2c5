/*
 * Sorts broadcasts by startMinutes, earliest first. A null value compares lower than any number.
 */
package com.callalor.tv.erictvinstaller.iptv

class MergeDirectSnapshotsCompareBy<T> : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return kotlin.comparisons.compareValues(
            (a as TvSportsFrSnapshotStore.SportBroadcast)?.startMinutes, 
            (b as TvSportsFrSnapshotStore.SportBroadcast)?.startMinutes
        )
    }
}
