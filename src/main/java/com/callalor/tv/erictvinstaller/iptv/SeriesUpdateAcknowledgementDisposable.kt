/*
 * Ties a shared-preference change listener to a Compose effect result, so that disposing the
 * effect unregisters that listener from the same preferences it was watching.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

private class SeriesUpdateAcknowledgementDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
