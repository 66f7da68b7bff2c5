/*
 * Immutable snapshot for the live preview: stream id, title and URL, plus optional EPG, playback
 * sources and capability flags.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class LivePreviewState(
    val streamId: Int,
    val title: String,
    val url: String,
    val epg: List<EpgProgram> = emptyList(),
    val sources: List<PlaybackSource> = emptyList(),
    val hasCatchup: Boolean = false,
    val preferCompatPlayer: Boolean = false,
    val uhdPlaybackUnsupportedOnDevice: Boolean = false,
)
