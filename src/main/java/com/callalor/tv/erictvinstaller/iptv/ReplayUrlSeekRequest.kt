package com.callalor.tv.erictvinstaller.iptv

/** Commande de seek URL replay planifiée par [ReplayUrlSeekController]. */
internal data class ReplayUrlSeekRequest(
    val targetPositionMs: Long,
    val debounceMs: Long,
    val minIntervalMs: Long,
    val lockMs: Long,
    val markLoading: () -> Unit,
    val anchor: (Long, Long) -> Unit,
    val commit: (Long) -> Unit,
)
