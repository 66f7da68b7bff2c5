/*
 * Orders programmes by ascending startMs, the same ordering LoadedStartComparator applies.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ParsedStartComparator : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int = compareValues(a.startMs, b.startMs)
}
