/*
 * Orders playback records so the most recently updated comes first.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

private class PlaybackUpdatedDescending : Comparator<PlaybackEntity> {
    override fun compare(a: PlaybackEntity, b: PlaybackEntity): Int {
        // The arguments are swapped, so an updatedAtMs of 200 sorts before 100.
        return compareValues(b.updatedAtMs, a.updatedAtMs)
    }
}
