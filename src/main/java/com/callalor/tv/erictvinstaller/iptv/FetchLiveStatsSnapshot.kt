package com.callalor.tv.erictvinstaller.iptv

/** TV live — lecture des stats ; null si la lecture échoue. */
private suspend fun fetchLiveStatsSnapshot(session: VlcPlaybackSession): VlcLiveStatsSnapshot? =
    runCatching { session.peekLiveStatsSnapshot() }.getOrNull()
