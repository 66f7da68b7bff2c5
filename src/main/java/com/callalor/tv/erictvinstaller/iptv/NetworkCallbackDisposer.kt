/*
 * Cleanup for a Compose disposable effect that watches the network. On dispose it cancels any
 * pending underrun confirmation job and unregisters the shared live network callback.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

private class NetworkCallbackDisposer(
    private val underrunConfirmJob: Ref.ObjectRef<Job?>,
    private val registered: Boolean,
    private val thisDisposableEffect: DisposableEffectScope,
    private val connectivityManager: ConnectivityManager?,
    private val callback: SharedLiveNetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        underrunConfirmJob.element?.cancel()
        // Unregisters only when the earlier registration succeeded, and ignores any error thrown
        // while unregistering.
        if (registered) {
            runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
        }
    }
}
