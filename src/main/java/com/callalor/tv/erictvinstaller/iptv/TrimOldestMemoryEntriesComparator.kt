/*
 * Orders entries earliest-cached first by cachedAtMs; the wildcard key type lets entries with any
 * key type be compared.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class TrimOldestMemoryEntriesComparator : Comparator<Map.Entry<*, DetailExtrasCache.CachedDetailExtras>> {
    override fun compare(
        a: Map.Entry<*, DetailExtrasCache.CachedDetailExtras>,
        b: Map.Entry<*, DetailExtrasCache.CachedDetailExtras>
    ) = a.value.cachedAtMs.compareTo(b.value.cachedAtMs)
}
