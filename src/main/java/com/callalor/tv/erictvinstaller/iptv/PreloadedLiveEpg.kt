/*
 * Pairs a live stream id with its already-loaded EPG programs.
 */
package com.callalor.tv.erictvinstaller.iptv

class PreloadedLiveEpg(
    val streamId: Int,
    val programs: List<EpgProgram>
)
