/*
 * Indexes the stored VOD playback records by their content key.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao

internal suspend fun loadVodPlaybacksByKey(userDao: UserDao): Map<String, PlaybackEntity> {
    // When two VOD records share a key, associateBy keeps the later one in list order.
    return userDao.getAllPlaybacks()
        .filter { item -> item.contentType == "VOD" }
        .associateBy { item -> item.contentKey }
}
