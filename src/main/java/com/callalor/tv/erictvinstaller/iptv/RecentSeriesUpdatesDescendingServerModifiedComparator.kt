/*
 * Orders streams newest server modification first; a missing timestamp counts as 0, so those
 * streams sort last.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.comparisons.compareValues

internal class RecentSeriesUpdatesDescendingServerModifiedComparator : Comparator<XtreamStream> {
    override fun compare(a: XtreamStream, b: XtreamStream): Int =
        compareValues(b.serverModifiedAtMs ?: 0L, a.serverModifiedAtMs ?: 0L)
}
