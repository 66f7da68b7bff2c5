package com.callalor.tv.erictvinstaller.iptv

/**
 * Lecture stats live ; null en cas d'erreur.
 */
internal suspend fun peekLiveStatsOrNull(session: VlcPlaybackSession): VlcLiveStatsSnapshot? =
    runCatching { session.peekLiveStatsSnapshot() }.getOrNull()
