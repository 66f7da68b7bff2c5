/*
 * Sorts streams by ascending year, read from the first four characters of the trimmed year text.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlin.comparisons.compareValues

// Missing or unparsable years sort last.
private class YearSortComparator : Comparator<StreamEntity> {
    override fun compare(a: StreamEntity, b: StreamEntity): Int {
        // For example, " 1999-05" gives 1999, while null or "abc" gives Int.MAX_VALUE.
        val yA = a.year?.trim()?.take(4)?.toIntOrNull() ?: Int.MAX_VALUE
        val yB = b.year?.trim()?.take(4)?.toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(yA, yB)
    }
}
