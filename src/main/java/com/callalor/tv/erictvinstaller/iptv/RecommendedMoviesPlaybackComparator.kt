/*
 * Sorts playbacks newest first; swapping the arguments to compareValues gives descending
 * updatedAtMs, so 200 precedes 100.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

class RecommendedMoviesPlaybackComparator<T> : Comparator<PlaybackEntity> {

    override fun compare(a: PlaybackEntity, b: PlaybackEntity): Int = compareValues(b.updatedAtMs, a.updatedAtMs)
}
