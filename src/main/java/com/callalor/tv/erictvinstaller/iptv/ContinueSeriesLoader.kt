/*
 * Holds a snapshot of playback records along with the preferences, profile and playlist ids needed
 * to build the continue-watching series row.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity

internal class ContinueSeriesLoader(
    private val playbacks: List<PlaybackEntity>,
    private val catalogDao: IptvDao,
    private val prefs: SharedPreferences,
    private val profileId: String,
    private val playlistId: String
) {
    /**
     * All five constructor values go to HomeEngine unchanged, so the profile and playlist ids
     * choose which stored series state applies.
     */
    suspend fun load(): List<HomeEntry> {
        return HomeEngine.buildContinueSeries(playbacks, catalogDao, prefs, profileId, playlistId)
    }
}
