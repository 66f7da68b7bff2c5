/*
 * Reads saved VOD playback under a key built from the prefix plus the id; for example, id 42 gives
 * "vod:42". Returns null if nothing is stored.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao

internal suspend fun vodLastPlayback(userDao: UserDao, vodId: Int): PlaybackEntity? =
    userDao.getPlayback("vod:$vodId")
