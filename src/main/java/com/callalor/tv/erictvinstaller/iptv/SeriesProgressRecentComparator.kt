/*
 * Orders series progress entries so the most recently played comes first, by comparing
 * lastPlayedAtMs in reverse.
 */
package com.callalor.tv.erictvinstaller.iptv

private class SeriesProgressRecentComparator : Comparator<Map.Entry<String, SeriesProgressSnapshot>> {
    override fun compare(
        o1: Map.Entry<String, SeriesProgressSnapshot>,
        o2: Map.Entry<String, SeriesProgressSnapshot>,
    ): Int = compareValues(o2.value.lastPlayedAtMs, o1.value.lastPlayedAtMs)
}
