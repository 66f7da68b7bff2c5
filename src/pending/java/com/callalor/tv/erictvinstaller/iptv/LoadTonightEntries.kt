/*
 * Loads the saved Tonight guide entries from preferences and returns an empty list if loading
 * throws anything.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

private suspend fun loadTonightEntries(preferences: SharedPreferences): List<TonightAiGuideStore.Entry> =
    try {
        TonightAiGuideStore.load(preferences)
    } catch (_: Throwable) {
        emptyList()
    }
