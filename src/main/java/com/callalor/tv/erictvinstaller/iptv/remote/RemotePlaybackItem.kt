package com.callalor.tv.erictvinstaller.iptv.remote

/** Élément de reprise de lecture distant. */
internal data class RemotePlaybackItem(
    val contentKey: String,
    val contentType: String,
    val contentId: Int,
    val seriesId: Int?,
    val season: Int?,
    val episode: Int?,
    val title: String?,
    val posterUrl: String?,
    val positionMs: Long,
    val durationMs: Long,
    val status: String,
    val profileId: String,
    val updatedAtMs: Long,
    val explicitUpdatedAtMs: Long?,
)
