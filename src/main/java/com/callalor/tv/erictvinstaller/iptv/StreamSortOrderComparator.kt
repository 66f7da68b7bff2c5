/*
 * Orders streams by ascending sortOrder through compareValues, with no tie-break for equal values.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

private class StreamSortOrderComparator : Comparator<StreamEntity> {
    override fun compare(o1: StreamEntity, o2: StreamEntity): Int =
        compareValues(o1.sortOrder, o2.sortOrder)
}
