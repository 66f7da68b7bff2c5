/*
 * Orders broadcasts by eventStartMs, ascending. A missing start becomes Long.MAX_VALUE, so undated
 * events sort after the dated ones.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.comparisons.compareValues

class OrderEventsForDisplayCompareBy<T> : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val firstEpoch = (a as TvSportsFrSnapshotStore.SportBroadcast)?.eventStartMs ?: Long.MAX_VALUE
        val secondEpoch = (b as TvSportsFrSnapshotStore.SportBroadcast)?.eventStartMs ?: Long.MAX_VALUE
        return compareValues(firstEpoch, secondEpoch)
    }
}
