/*
 * Builds home-screen series recommendation entries for one playlist by delegating to HomeEngine.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * efRecoMovies makes the same call and differs only in the fixed ContentType.SERIES.
 */
internal suspend fun efRecoSeries(prefs: SharedPreferences, catalogDao: IptvDao, playlistId: String): List<HomeEntry> =
    HomeEngine.buildCallaLorReco(prefs, catalogDao, playlistId, ContentType.SERIES)
