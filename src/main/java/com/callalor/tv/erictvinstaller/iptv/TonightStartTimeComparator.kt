/*
 * Orders tonight programs by ascending start time in milliseconds. Equal start times compare as 0,
 * so a stable sort keeps their original order.
 */
package com.callalor.tv.erictvinstaller.iptv

private class TonightStartTimeComparator : Comparator<TonightProgramUi> {
    override fun compare(
        a: TonightProgramUi,
        b: TonightProgramUi,
    ): Int = kotlin.comparisons.compareValues<Long>(a.startMs, b.startMs)
}
