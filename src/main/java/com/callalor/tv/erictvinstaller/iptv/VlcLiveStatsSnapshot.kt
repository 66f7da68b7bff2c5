/*
 * Holds one reading of VLC playback, decoding, loss and demux counters, tagged with a session id
 * and media generation.
 */
package com.callalor.tv.erictvinstaller.iptv

data class VlcLiveStatsSnapshot(
    val sessionId: Int,
    val mediaGeneration: Long,
    val isPlaying: Boolean,
    val timeMs: Long,
    val decodedVideo: Long,
    val displayedPictures: Long,
    val lostPictures: Long,
    val playedAudioBuffers: Long,
    val lostAudioBuffers: Long,
    val demuxReadBytes: Long,
    val demuxCorrupted: Long,
    val demuxDiscontinuity: Long,
    val inputBitrate: Float,
)
