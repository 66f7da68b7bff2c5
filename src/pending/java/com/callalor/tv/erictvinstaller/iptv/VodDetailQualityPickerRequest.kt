package com.callalor.tv.erictvinstaller.iptv

/** Pending quality picker request for the VOD detail screen. */
data class VodDetailQualityPickerRequest(
    val startMs: Long,
    val subtitleTmdbId: Int?,
    val subtitleImdbId: String?,
    val state: PosterQualityPickerState,
)
