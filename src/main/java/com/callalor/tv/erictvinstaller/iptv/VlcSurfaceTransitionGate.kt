package com.callalor.tv.erictvinstaller.iptv

private data class VlcSurfaceTransitionGate(
    val token: Long,
    val targets: List<VlcPlaybackSession>,
    val deadlineMs: Long
)
