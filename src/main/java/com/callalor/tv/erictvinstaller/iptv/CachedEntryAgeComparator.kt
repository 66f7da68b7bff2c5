/*
 * Orders cache map entries by cachedAtMs ascending, so a sort puts the oldest cached entries
 * first.
 */
package com.callalor.tv.erictvinstaller.iptv

class CachedEntryAgeComparator : Comparator<Map.Entry<*, XtreamDetailsRequestCache.Entry>> {
    override fun compare(
        a: Map.Entry<*, XtreamDetailsRequestCache.Entry>,
        b: Map.Entry<*, XtreamDetailsRequestCache.Entry>
    ): Int = compareValues(a.value.cachedAtMs, b.value.cachedAtMs)
}
