/*
 * Keeps the wrapped comparator's result unless it returns 0; on such ties, streams are ordered by
 * ascending id.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.comparisons.compareValues

internal class RecentSeriesUpdatesThenByIdComparator(
    private val previous: Comparator<XtreamStream>
) : Comparator<XtreamStream> {
    override fun compare(a: XtreamStream, b: XtreamStream): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.id, b.id)
    }
}
