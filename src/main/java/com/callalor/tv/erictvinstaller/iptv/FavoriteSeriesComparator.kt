/*
 * Sorts favorites newest first: compareValues on swapped updatedAtMs puts 200 before 100.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity

class FavoriteSeriesComparator<T> : Comparator<FavoriteEntity> {

    override fun compare(a: FavoriteEntity, b: FavoriteEntity): Int = compareValues(b.updatedAtMs, a.updatedAtMs)
}
