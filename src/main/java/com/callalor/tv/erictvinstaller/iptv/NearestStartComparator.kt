/*
 * Orders programmes by how far their start lies from nowMs, in either direction, so 5 minutes
 * before ties with 5 minutes after.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class NearestStartComparator(
    private val nowMs: Long
) : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int {
        return compareValues(kotlin.math.abs(a.startMs - nowMs), kotlin.math.abs(b.startMs - nowMs))
    }
}
