/*
 * Orders detail-extras cache entries by cachedAtMs ascending, so a sort puts the earliest-cached
 * entry first and ignores keys.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class PruneIfNeededComparator : Comparator<Map.Entry<*, DetailExtrasCache.CachedDetailExtras>> {
    override fun compare(
        a: Map.Entry<*, DetailExtrasCache.CachedDetailExtras>,
        b: Map.Entry<*, DetailExtrasCache.CachedDetailExtras>
    ) = a.value.cachedAtMs.compareTo(b.value.cachedAtMs)
}
