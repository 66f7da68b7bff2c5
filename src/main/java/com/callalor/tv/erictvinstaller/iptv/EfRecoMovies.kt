/*
 * Builds home-screen movie recommendation entries for one playlist by delegating to HomeEngine.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * efRecoSeries makes the same call and differs only in the fixed ContentType.VOD.
 */
internal suspend fun efRecoMovies(prefs: SharedPreferences, catalogDao: IptvDao, playlistId: String): List<HomeEntry> =
    HomeEngine.buildCallaLorReco(prefs, catalogDao, playlistId, ContentType.VOD)
