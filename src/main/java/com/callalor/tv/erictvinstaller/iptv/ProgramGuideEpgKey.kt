/*
 * Its generated equals and hashCode compare start, end and normalized title together.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class ProgramGuideEpgKey(
    val startMs: Long,
    val endMs: Long,
    val normalizedTitle: String
)
