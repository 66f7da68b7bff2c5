package com.callalor.tv.erictvinstaller.iptv

/**
 * Adapts onStartLiveTimeshift into a one-argument function; each invoke forwards its Long argument
 * to startLiveTimeshift.
 */
private class AppRootPlaybackOverlayHostStartLiveTimeshiftRef(
    private val onStartLiveTimeshift: (Long) -> Unit,
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        startLiveTimeshift(onStartLiveTimeshift, p1)
    }
}

/** Démarre le timeshift du direct à [startMs] (position demandée par le lecteur). */
private fun startLiveTimeshift(onStartLiveTimeshift: (Long) -> Unit, startMs: Long) = onStartLiveTimeshift(startMs)
