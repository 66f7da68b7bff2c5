/*
 * Sorts favorite groups newest first: b's updatedAtMs is compared before a's, so 300 precedes 100.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import com.callalor.tv.erictvinstaller.iptv.TvFavoriteGroup

// Tri décroissant par updatedAtMs.
class MergeFavoriteGroupsComparator<T> : Comparator<T> {
    /**
     * Any item that is not a TvFavoriteGroup fails the cast.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            (b as TvFavoriteGroup).updatedAtMs,
            (a as TvFavoriteGroup).updatedAtMs
        )
}
