/*
 * Immutable launch mode string and timestamp, defaulting to empty and zero.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TvDirectLaunchState(
    val mode: String = "",
    val updatedAtMs: Long = 0L,
)
