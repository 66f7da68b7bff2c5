/*
 * Holds a snapshot of playback records and a catalog DAO, and builds the continue-watching movie
 * row from them when load is called.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

internal class ContinueMoviesLoader(
    private val playbacks: List<PlaybackEntity>,
    private val catalogDao: IptvDao
) {
    suspend fun load(): List<HomeEntry> {
        return HomeEngine.buildContinueMovies(playbacks, catalogDao)
    }
}
