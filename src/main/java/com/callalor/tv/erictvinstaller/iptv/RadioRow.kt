package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * Builds the HomeEngine row of recent Radio stations for a profile.
 */
suspend fun radioRow(
    preferences: SharedPreferences,
    profileId: String,
    recentRadioIds: List<Int>,
    catalogDao: IptvDao,
): List<HomeEntry> {
    // The id list is passed through as given, so its order and any duplicates come from the
    // caller.
    return HomeEngine.buildRecentRadio(preferences, profileId, recentRadioIds, catalogDao)
}
