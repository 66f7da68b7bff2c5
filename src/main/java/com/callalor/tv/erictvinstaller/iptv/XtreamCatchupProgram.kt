/*
 * Holds one catchup program with startMs and endMs times, the raw time strings kept alongside, and
 * whether an archive exists.
 */
package com.callalor.tv.erictvinstaller.iptv

data class XtreamCatchupProgram(
    val id: String? = null,
    val title: String,
    val description: String? = null,
    val startMs: Long,
    val endMs: Long,
    val hasArchive: Boolean,
    val nowPlaying: Boolean = false,
    val startRaw: String? = null,
    val endRaw: String? = null
)
