/*
 * Holds a replay shortcut's channel, program title and description, and its start and end times.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ReplayShortcutState(
    val channelId: Int,
    val channelName: String,
    val channelLogoUrl: String? = null,
    val title: String,
    val description: String? = null,
    val startMs: Long,
    val endMs: Long,
)
