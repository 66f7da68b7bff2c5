/*
 * Builds recommended series entries from the user's favorites and playback history through
 * HomeEngine.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

/**
 * Favorites, playbacks and the DAO pass unchanged to HomeEngine.buildRecommendedSeries, whose list
 * is returned directly.
 */
internal suspend fun recoSeries(
    favorites: List<FavoriteEntity>,
    playbacks: List<PlaybackEntity>,
    catalogDao: IptvDao
): List<HomeEntry> = HomeEngine.buildRecommendedSeries(favorites, playbacks, catalogDao)
