/*
 * Orders guide programs by startMs ascending, so the earliest start comes first.
 */
package com.callalor.tv.erictvinstaller.iptv

class MergeProgramGuideStartComparator : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int =
        compareValues(a.startMs, b.startMs)
}
