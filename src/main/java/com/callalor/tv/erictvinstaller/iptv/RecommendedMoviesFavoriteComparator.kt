/*
 * Sorts favorites by descending updatedAtMs, because b is compared to a; 200 precedes 100.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity

class RecommendedMoviesFavoriteComparator<T> : Comparator<FavoriteEntity> {

    override fun compare(a: FavoriteEntity, b: FavoriteEntity): Int = compareValues(b.updatedAtMs, a.updatedAtMs)
}
