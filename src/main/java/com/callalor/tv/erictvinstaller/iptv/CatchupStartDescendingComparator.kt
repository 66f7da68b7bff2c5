/*
 * Orders catchup programs by startMs descending, so the latest start comes first.
 */
package com.callalor.tv.erictvinstaller.iptv

class CatchupStartDescendingComparator : Comparator<XtreamCatchupProgram> {
    override fun compare(a: XtreamCatchupProgram, b: XtreamCatchupProgram): Int =
        compareValues(b.startMs, a.startMs)
}
