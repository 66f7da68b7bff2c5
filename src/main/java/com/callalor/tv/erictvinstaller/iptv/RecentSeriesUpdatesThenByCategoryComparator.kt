/*
 * Keeps the wrapped comparator's order and breaks its ties by ascending category id; a missing
 * category id counts as Int.MAX_VALUE, so those streams come last.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.comparisons.compareValues

internal class RecentSeriesUpdatesThenByCategoryComparator(
    private val previous: Comparator<XtreamStream>
) : Comparator<XtreamStream> {
    override fun compare(a: XtreamStream, b: XtreamStream): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.categoryId ?: Int.MAX_VALUE, b.categoryId ?: Int.MAX_VALUE)
    }
}
