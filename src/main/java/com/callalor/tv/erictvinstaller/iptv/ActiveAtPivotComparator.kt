/*
 * Orders EPG programmes so that those airing at pivotMs come first, with start inclusive and end
 * exclusive; all other programmes tie with each other.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ActiveAtPivotComparator(
    private val pivotMs: Long
) : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int {
        val aActive = if (a.startMs <= pivotMs && a.endMs > pivotMs) 0 else 1
        val bActive = if (b.startMs <= pivotMs && b.endMs > pivotMs) 0 else 1
        return compareValues(aActive, bActive)
    }
}
