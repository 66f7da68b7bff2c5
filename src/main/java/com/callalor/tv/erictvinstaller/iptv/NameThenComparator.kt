/*
 * Orders streams by the wrapped comparator and breaks ties by name lowercased with Locale.ROOT, so
 * "abc" sorts before "Abd" regardless of case.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import java.util.Locale

private class NameThenComparator(
    private val base: Comparator<StreamEntity>,
) : Comparator<StreamEntity> {
    override fun compare(o1: StreamEntity, o2: StreamEntity): Int {
        val primary = base.compare(o1, o2)
        if (primary != 0) return primary
        return compareValues(
            o1.name.lowercase(Locale.ROOT),
            o2.name.lowercase(Locale.ROOT),
        )
    }
}
