/*
 * Detaches the observer from the given lifecycle owner once the holding Compose effect is
 * disposed, stopping any more lifecycle callbacks.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class StartupTmdbLifecycleDisposable(
    private val tmdbLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        tmdbLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
