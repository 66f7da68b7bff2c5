package com.callalor.tv.erictvinstaller.iptv

/** Relais catch-up mis de côté, qui peut être fermé. */
internal interface CatchupParkedRelay {
    val parkable: Boolean
    val isClosed: Boolean

    fun close(reason: String)
}
