/*
 * Sorts library categories newest first: b's updatedAtMs is compared before a's, so 300 precedes
 * 100.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import com.callalor.tv.erictvinstaller.iptv.LibraryCategory

// Tri décroissant par updatedAtMs.
class MergeLibraryCategoriesComparator<T> : Comparator<T> {
    /**
     * Any item that is not a LibraryCategory fails the cast.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            (b as LibraryCategory).updatedAtMs,
            (a as LibraryCategory).updatedAtMs
        )
}
