/*
 * Builds the home-screen top movies row for one playlist through HomeEngine.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * Preferences, DAO and playlist id pass through unchanged, and the list is returned directly.
 */
internal suspend fun tmdbMovies(prefs: SharedPreferences, catalogDao: IptvDao, playlistId: String): List<HomeEntry> =
    HomeEngine.buildTopOfficeMoviesFromTmdb(prefs, catalogDao, playlistId)
