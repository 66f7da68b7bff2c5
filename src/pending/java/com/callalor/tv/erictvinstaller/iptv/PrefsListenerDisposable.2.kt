/*
 * Compose disposable result that unregisters the given listener from its SharedPreferences when
 * disposed, so it stops receiving preference changes.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

class PrefsListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
