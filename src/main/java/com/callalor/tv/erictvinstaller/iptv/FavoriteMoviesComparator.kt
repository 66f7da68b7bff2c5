/*
 * Sorts favorites newest first by updatedAtMs; because the arguments are swapped, 200 sorts before
 * 100.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity

class FavoriteMoviesComparator<T> : Comparator<FavoriteEntity> {

    override fun compare(a: FavoriteEntity, b: FavoriteEntity): Int = compareValues(b.updatedAtMs, a.updatedAtMs)
}
