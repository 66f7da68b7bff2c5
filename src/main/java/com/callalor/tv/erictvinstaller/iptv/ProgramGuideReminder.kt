/*
 * Holds a stream, its channel and program titles, and a start time; the end time may be null.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ProgramGuideReminder(
    val scopeKey: String,
    val streamId: Int,
    val channelName: String,
    val programTitle: String,
    val startMs: Long,
    val endMs: Long?,
)
