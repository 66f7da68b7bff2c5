/*
 * Identifies a program by start time, end time and title key.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class ProgramKey(
    val startMs: Long,
    val endMs: Long,
    val titleKey: String
)
