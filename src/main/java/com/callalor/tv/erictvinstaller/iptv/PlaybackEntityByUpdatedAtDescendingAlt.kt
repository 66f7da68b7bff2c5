/*
 * Sorts playback entries newest first: swapping the arguments makes larger updatedAtMs values sort
 * earlier.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

class PlaybackEntityByUpdatedAtDescendingAlt : Comparator<PlaybackEntity> {
    override fun compare(a: PlaybackEntity, b: PlaybackEntity): Int =
        compareValues(b.updatedAtMs, a.updatedAtMs)
}
