/*
 * Tracks the one current playback session and prepares relays and the old catch-up session before
 * the playing item changes. register and unregister set a volatile field that
 * prepareBeforePlayingChange reads.
 */
package com.callalor.tv.erictvinstaller.iptv

object CatchupSessionRegistry {
    @Volatile
    var current: VlcPlaybackSession? = null

    fun register(session: VlcPlaybackSession) {
        current = session
    }

    fun unregister(session: VlcPlaybackSession) {
        // Clears the field only while this session is still current, so a late unregister from an
        // older session cannot drop a newer one.
        if (current === session) current = null
    }

    fun prepareBeforePlayingChange(old: PlayingItem?, item: PlayingItem?) {
        // Uses identity comparison, so passing the same instance twice leaves relays untouched.
        if (old !== item) {
            val nextReplayProgramKey = item?.takeIf { it.contentType == "REPLAY" }?.replayProgramKey
            CatchupRelayRegistry.expectNext(nextReplayProgramKey)
            when {
                // Example: moving from replay key A to key B closes all relays, while a new item
                // with the same key A keeps them open.
                nextReplayProgramKey != null && old?.replayProgramKey != nextReplayProgramKey ->
                    CatchupRelayRegistry.closeAll("changement_programme")
                nextReplayProgramKey == null -> CatchupRelayRegistry.closeAll(
                    if (item == null) "sortie_replay" else "changement_programme"
                )
            }
        }
        val oldType = old?.contentType
        if (old != null && old !== item && (oldType == "REPLAY" || oldType == "TIMESHIFT")) {
            // Reads the volatile field once, so the check and the call use the same session.
            val session = current
            if (session != null && session.teardownTypeLabel() == oldType) {
                runCatching { session.prepareForSurfaceDispose("playing_change_before_hide") }
            }
        }
    }
}
