/*
 * Compose effect result that, on dispose, unregisters the held preference-change listener from the
 * held SharedPreferences instance.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class PlayDemoOnlyDeviceDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
