/*
 * Adapts SharedPreferences change notifications into calls to startupChooserSyncPrefsChanged,
 * passing the key and six update callbacks captured at construction. SharedPreferences holds
 * registered listeners only weakly, so this object must stay strongly referenced elsewhere or
 * callbacks stop arriving.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

// Forwards every preference change, together with the captured callbacks, to the sync handler.
internal class StartupChooserSyncPrefsListener(
    private val key: String,
    private val onSubscription: (SavedIptvSubscription?) -> Unit,
    private val sharedPrefs: SharedPreferences,
    private val onProfileId: (String?) -> Unit,
    private val onUsers: (List<UserProfile>) -> Unit,
    private val onAvatarId: (String?) -> Unit,
    private val onTvTitleScale: (Float) -> Unit,
    private val onPosterBorderStyle: (PosterBorderStyle) -> Unit
) : SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Both the instance that fired (prefs) and the captured sharedPrefs are passed on. changedKey
     * may be null, which newer Android versions send after clear(), and it goes through unchanged
     * for the handler to decide.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences, changedKey: String?) {
        startupChooserSyncPrefsChanged(
            key = key, onSubscription = onSubscription, sharedPrefs = sharedPrefs,
            onProfileId = onProfileId, onUsers = onUsers,
            onAvatarId = onAvatarId, onTvTitleScale = onTvTitleScale,
            onPosterBorderStyle = onPosterBorderStyle,
            prefs = prefs, changedKey = changedKey
        )
    }
}
