package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.launch

// Libération asynchrone d'une session VLC au dispose de l'effet.
class SessionReleaseDisposable(
    private val sessionToRelease: VlcPlaybackSession
) : DisposableEffectResult {
    /**
     * The launch returns at once, so the session may still be live after dispose() has returned.
     */
    override fun dispose() {
        // release() est lancé sur le scope long-lived, via le dispatcher de teardown VLC,
        // pour ne pas bloquer le thread qui dispose l'effet.
        AppLongRunningActionScope.scope.launch(VlcTeardownDispatcher.io) {
            // Any Throwable from release() is caught here, so it never reaches the scope.
            try {
                sessionToRelease.release()
            } catch (t: Throwable) {
                // VLC release safely ignorée
            }
        }
    }
}
