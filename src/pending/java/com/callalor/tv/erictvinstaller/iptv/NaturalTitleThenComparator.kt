/*
 * Wraps a comparator and breaks its ties by comparing stream names.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

private class NaturalTitleThenComparator(
    private val baseComparator: Comparator<StreamEntity>,
) : Comparator<StreamEntity> {
    override fun compare(a: StreamEntity, b: StreamEntity): Int {
        val primary = baseComparator.compare(a, b)
        // Names are compared only when the base comparator returns 0, so the base order always
        // wins.
        if (primary != 0) return primary
        return appRootAiCompareNaturalTitles(a.name, b.name)
    }
}
