/*
 * Reads the latest stored playback entry for a series from the user database, returning null when
 * none exists.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao

internal suspend fun lastSeriesPlayback(userDao: UserDao, seriesId: Int): PlaybackEntity? =
    userDao.getLastPlaybackForSeries(seriesId)
