/*
 * Compose effect result that removes the given observer from the owner's lifecycle when the effect
 * is disposed, ending its lifecycle callbacks.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ConnectionCounterLifecycleDisposable(
    private val connectionCounterLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        connectionCounterLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
