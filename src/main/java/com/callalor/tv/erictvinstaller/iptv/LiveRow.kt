package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * Builds the HomeEngine row of recent Live channels for a profile.
 */
suspend fun liveRow(
    preferences: SharedPreferences,
    profileId: String,
    recentLiveIds: List<Int>,
    catalogDao: IptvDao,
): List<HomeEntry> {
    // The id list is passed through as given, so its order and any duplicates come from the
    // caller.
    return HomeEngine.buildRecentLive(preferences, profileId, recentLiveIds, catalogDao)
}
