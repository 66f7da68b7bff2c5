/*
 * Pairs a channel name with the guide programs listed for it.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ChannelGuideDialogState(
    val channelName: String,
    val programs: List<EpgProgram>
)
