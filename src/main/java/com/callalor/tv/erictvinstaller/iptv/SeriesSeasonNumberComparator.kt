/*
 * Orders seasons by seasonNumber ascending, so the lowest season comes first.
 */
package com.callalor.tv.erictvinstaller.iptv

class SeriesSeasonNumberComparator : Comparator<XtreamSeriesSeason> {
    override fun compare(a: XtreamSeriesSeason, b: XtreamSeriesSeason): Int =
        compareValues(a.seasonNumber, b.seasonNumber)
}
