/*
 * Orders values with the wrapped comparator first and, only on a tie, puts the IndexedStream with
 * the shorter name first.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.comparisons.compareValues

class VariantComparatorThenBy<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val primary = comparator.compare(a, b)
            if (primary != 0) return primary
            // Both values must be IndexedStream, because a tie casts each of them.
            return compareValues(
                (a as CatalogTitleIndex.IndexedStream).name.length,
                (b as CatalogTitleIndex.IndexedStream).name.length,
            )
        }
    }
