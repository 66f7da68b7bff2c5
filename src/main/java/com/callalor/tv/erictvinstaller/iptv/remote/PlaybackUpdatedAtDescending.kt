/*
 * Sorts playback entities newest first by swapping the arguments to compareValues on updatedAtMs.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

class PlaybackUpdatedAtDescending : Comparator<PlaybackEntity> {
    /**
     * Example: updatedAtMs 200 sorts before 100.
     */
    override fun compare(a: PlaybackEntity, b: PlaybackEntity): Int =
        compareValues(b.updatedAtMs, a.updatedAtMs)
}
