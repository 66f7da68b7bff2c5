/*
 * Looks up replay playback rows in batches of 400 keys and returns them by contentKey. If rows
 * repeat a key, the last one is kept.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao

private suspend fun loadReplayPlaybacksByKey(keys: List<String>, db: UserDao): Map<String, PlaybackEntity> {
    return keys.chunked(400)
        .flatMap { chunk -> db.getReplayPlaybacksByKeys(chunk) }
        .associateBy { it.contentKey }
}
