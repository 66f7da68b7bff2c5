/*
 * Orders values with the wrapped comparator first and, only on a tie, puts the higher
 * IndexedStream qualityScore first.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.comparisons.compareValues

class VariantComparatorThenByDescending<T>(private val comparator: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val primary = comparator.compare(a, b)
            if (primary != 0) return primary
            // Because b comes before a, the order is descending: scores 5 and 8 give a positive
            // result, so 8 sorts first.
            return compareValues(
                (b as CatalogTitleIndex.IndexedStream).qualityScore,
                (a as CatalogTitleIndex.IndexedStream).qualityScore,
            )
        }
    }
