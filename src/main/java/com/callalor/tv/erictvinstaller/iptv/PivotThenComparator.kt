/*
 * Applies baseComparator first; only on a tie does it order by the distance from each start to
 * pivotMs, nearest first, regardless of direction.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class PivotThenComparator(
    private val baseComparator: Comparator<EpgProgram>,
    private val pivotMs: Long
) : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int {
        val base = baseComparator.compare(a, b)
        if (base != 0) return base
        return compareValues(kotlin.math.abs(a.startMs - pivotMs), kotlin.math.abs(b.startMs - pivotMs))
    }
}
