/*
 * Tears down a replay session when its Compose effect is disposed. It unregisters the session,
 * then closes or parks the catchup relay depending on the player engine preference. It marks the
 * stream closed if the relay was closed, then releases the session on an IO coroutine without
 * waiting for it.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.launch

internal class ReplaySessionDisposable(
    private val replaySession: VlcPlaybackSession,
    private val scope: DisposableEffectScope,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        CatchupSessionRegistry.unregister(replaySession)
        val useExoTunnel = runCatching {
            ReplayPlayerEnginePreference.isEnabled(context)
        }.getOrDefault(false)
        // A thrown error counts as closed, so the stream is still marked closed. Only the
        // park-or-close branch can report false.
        val relayClosedNow = runCatching {
            if (useExoTunnel) {
                replaySession.closeCatchupRelayNow(reason = "dispose")
                true
            } else {
                replaySession.parkOrCloseCatchupRelayNow(reason = "dispose")
            }
        }.getOrDefault(true)
        if (relayClosedNow) {
            replaySession.markCatchupStreamClosedNowIfOpen()
        }

        // release() est bloquant : on le dispatche sur un thread IO pour ne pas
        // bloquer le main thread pendant la transition Compose.
        AppLongRunningActionScope.scope.launch(VlcTeardownDispatcher.io) {
            runCatching { replaySession.release() }
        }
    }
}
