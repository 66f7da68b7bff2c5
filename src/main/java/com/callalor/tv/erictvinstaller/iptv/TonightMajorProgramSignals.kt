/*
 * Carries one program's title, times, type and flags, which TonightMajorProgramPolicy.shouldKeep
 * reads to decide keeping.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TonightMajorProgramSignals(
    val title: String,
    val startMs: Long,
    val endMs: Long?,
    val type: String?,
    val serverPrincipal: Boolean?,
    val isEvent: Boolean,
    val sportStatus: String? = null,
    val highlighted: Boolean = false
)
