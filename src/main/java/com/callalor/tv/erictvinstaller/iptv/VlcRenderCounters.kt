/*
 * Snapshot of VLC render counts, where mediaGeneration defaults to 0 when it is not given.
 */
package com.callalor.tv.erictvinstaller.iptv

data class VlcRenderCounters(
    val decodedVideo: Long,
    val displayedPictures: Long,
    val playedAudioBuffers: Long,
    val mediaGeneration: Long = 0L,
)
