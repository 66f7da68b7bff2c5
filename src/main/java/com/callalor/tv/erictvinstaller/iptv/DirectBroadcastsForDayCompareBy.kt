/*
 * Orders sport broadcasts by ascending startMinutes through compareValues, which puts a null value
 * before any non-null one.
 */
package com.callalor.tv.erictvinstaller.iptv

class DirectBroadcastsForDayCompareBy<T> : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return kotlin.comparisons.compareValues(
            (a as TvSportsFrSnapshotStore.SportBroadcast)?.startMinutes, 
            (b as TvSportsFrSnapshotStore.SportBroadcast)?.startMinutes
        )
    }
}
