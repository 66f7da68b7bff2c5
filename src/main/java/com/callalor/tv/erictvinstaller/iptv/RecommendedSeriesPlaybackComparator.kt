/*
 * Sorts playbacks by descending updatedAtMs, because b is compared to a; 200 precedes 100.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

class RecommendedSeriesPlaybackComparator<T> : Comparator<PlaybackEntity> {

    override fun compare(a: PlaybackEntity, b: PlaybackEntity): Int = compareValues(b.updatedAtMs, a.updatedAtMs)
}
