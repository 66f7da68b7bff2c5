/*
 * Orders map entries by ascending integer key, ignoring the paired string and long, so entries
 * come out sorted by stream ID.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class LiveEngineOverrideStateEntriesComparator : Comparator<Map.Entry<Int, Pair<String, Long>>> {
    override fun compare(a: Map.Entry<Int, Pair<String, Long>>, b: Map.Entry<Int, Pair<String, Long>>): Int =
        compareValues(a.key, b.key)
}
