/*
 * Orders program search results newest first by passing startMs to compareValues in reversed
 * order.
 */
package com.callalor.tv.erictvinstaller.iptv

private class StartMsDescendingComparator : Comparator<SearchProgramResultUi> {
    override fun compare(
        o1: SearchProgramResultUi,
        o2: SearchProgramResultUi
    ): Int = compareValues(o2.startMs, o1.startMs)
}
