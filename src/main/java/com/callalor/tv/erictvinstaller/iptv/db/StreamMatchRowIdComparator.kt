/*
 * Provides a reusable Comparator that sorts StreamMatchRow objects by their id field.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import java.util.Comparator

// Orders rows by ascending id.
class StreamMatchRowIdComparator : Comparator<StreamMatchRow> {
    /**
     * compareValues avoids the integer overflow that subtracting ids could cause.
     */
    override fun compare(left: StreamMatchRow, right: StreamMatchRow): Int =
        compareValues(left.id, right.id)
}
