package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.launch

/** Libere la session sur le dispatcher de teardown, en ignorant les erreurs. */
internal class SharedLiveSessionDisposable(
    private val effectSession: VlcPlaybackSession
) : DisposableEffectResult {
    /**
     * dispose returns at once. Release runs later on VlcTeardownDispatcher.io, and any exception
     * it throws is discarded.
     */
    override fun dispose() {
        AppLongRunningActionScope.scope.launch(VlcTeardownDispatcher.io) {
            runCatching { effectSession.release() }
        }
    }
}
