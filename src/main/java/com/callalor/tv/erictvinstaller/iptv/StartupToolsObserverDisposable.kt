/*
 * Compose disposal handle that unregisters a lifecycle observer from its owner when the effect is
 * disposed.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class StartupToolsObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal only matches the same observer instance that was added.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
