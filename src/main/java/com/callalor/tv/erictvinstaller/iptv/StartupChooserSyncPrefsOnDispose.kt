/*
 * Returned from a DisposableEffect, it unregisters the preference listener when the effect leaves
 * composition or restarts with new keys.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

internal class StartupChooserSyncPrefsOnDispose(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
