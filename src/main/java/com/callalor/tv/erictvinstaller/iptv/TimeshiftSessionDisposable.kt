package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.launch

internal class TimeshiftSessionDisposable(
    private val tsSession: VlcPlaybackSession,
    private val scope: DisposableEffectScope
) : DisposableEffectResult {
    override fun dispose() {
        // Unregister first so the registry stops exposing this session during teardown.
        CatchupSessionRegistry.unregister(tsSession)
        // runCatching keeps a failing relay close from skipping the stop, detach and release
        // below.
        runCatching { tsSession.closeCatchupRelayNow(reason = "dispose") }
        tsSession.markCatchupStreamClosedNowIfOpen()

        // Arrêter la lecture de façon synchrone, puis dispatcher le détachement et le
        // release hors du main thread. On n'attend pas le release.
        runCatching { tsSession.stop() }
        AppLongRunningActionScope.scope.launch(VlcTeardownDispatcher.io) {
            runCatching { tsSession.detach() }
            runCatching { tsSession.release() }
        }
    }
}
