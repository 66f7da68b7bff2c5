/*
 * Unregisters a SharedPreferences change listener when a Compose DisposableEffect is disposed, so
 * the listener stops firing after the effect leaves composition.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PrefsListenerDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
