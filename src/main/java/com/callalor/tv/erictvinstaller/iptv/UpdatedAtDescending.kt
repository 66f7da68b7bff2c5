package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity

// Orders favorites by most recently updated first.
internal object UpdatedAtDescending : Comparator<FavoriteEntity> {
    override fun compare(o1: FavoriteEntity, o2: FavoriteEntity): Int {
        // Arguments are swapped so larger updatedAtMs values sort first; equal timestamps compare
        // as zero.
        return compareValues(o2.updatedAtMs, o1.updatedAtMs)
    }
}
