package com.callalor.tv.erictvinstaller.iptv

/**
 * Aperçu « émission en cours / suivante » pour un flux live.
 * [computedAtMs] indique quand l’aperçu a été calculé.
 */
data class EpgNowNextSnapshot(
    val streamId: Int,
    val epgChannelId: String?,
    val channelName: String?,
    val nowTitle: String?,
    /** Progression de l’émission en cours. */
    val nowProgress: Float,
    /** Fenêtre de l’émission « en cours ». */
    val nowStartMs: Long = 0L,
    val nowEndMs: Long = 0L,
    val nextTitle: String?,
    val nextStartMs: Long,
    val computedAtMs: Long,
)
