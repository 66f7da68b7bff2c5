/*
 * Turns a preference key and six Long callbacks into a SharedPreferences change listener that
 * passes every change notification to handleSyncStampPrefsChanged.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

class SyncStampPrefsChangeListener(
    private val key: String,
    private val action1: (Long) -> Unit,
    private val action2: (Long) -> Unit,
    private val action3: (Long) -> Unit,
    private val action4: (Long) -> Unit,
    private val action5: (Long) -> Unit,
    private val action6: (Long) -> Unit
) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, changedKey: String?) {
        // No key filtering happens here, and preferences or changedKey may be null; both are
        // passed through unchanged.
        handleSyncStampPrefsChanged(
            key = key,
            action1 = action1,
            action2 = action2,
            action3 = action3,
            action4 = action4,
            action5 = action5,
            action6 = action6,
            preferences = preferences,
            changedKey = changedKey
        )
    }
}
