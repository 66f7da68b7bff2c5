package com.callalor.tv.erictvinstaller.iptv

/**
 * Libération utilitaire pour la session shared VLC expirée après swap de session.
 */
internal suspend fun releaseStaleSharedLiveSession(staleSwapSession: VlcPlaybackSession) {
    // Any exception from release is caught, so callers never see it.
    runCatching { staleSwapSession.release() }
}
