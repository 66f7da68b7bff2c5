package com.callalor.tv.erictvinstaller.iptv

// SharedLiveSession : l'accès `libVlc` charge l'instance LibVLC ; les erreurs sont ignorées.
internal fun readSharedLiveSessionLibVlc(sharedLiveSession: VlcPlaybackSession) {
    try {
        // The value read is discarded; only the effect of reading the property matters.
        sharedLiveSession.libVlc
    } catch (t: Throwable) {
        // VLC init safely ignorée
    }
}
