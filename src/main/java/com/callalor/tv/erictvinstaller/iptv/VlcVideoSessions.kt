package com.callalor.tv.erictvinstaller.iptv

import java.util.Collections
import java.util.WeakHashMap

/** Sessions VLC vivantes (faibles : une session abandonnée disparaît d'elle-même). */
internal val liveVlcSessions: MutableSet<VlcPlaybackSession> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

/** Vrai si une session vidéo (tout sauf la radio) est en lecture. */
internal fun anyVideoVlcSessionAudiblyActive(): Boolean =
    synchronized(liveVlcSessions) { liveVlcSessions.toList() }
        .any { it.contentTypeHintMode != "RADIO" && !it.isAbandonedAfterNativeHang() && it.peekIsPlaying() }
