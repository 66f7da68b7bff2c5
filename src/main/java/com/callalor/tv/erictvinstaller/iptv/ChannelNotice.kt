/*
 * Carries one notice's text and urgency, plus the channel names and keys it targets.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ChannelNotice(
    val id: String,
    val sourceId: String,
    val title: String,
    val text: String,
    val channels: List<String>,
    val channelKeys: List<String>,
    val urgent: Boolean,
    val updatedAt: String
)
