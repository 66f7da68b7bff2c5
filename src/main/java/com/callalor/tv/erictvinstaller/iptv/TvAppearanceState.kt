/*
 * Immutable appearance settings; every field defaults to empty or zero.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TvAppearanceState(
    val posterBorderColor: String = "",
    val posterBorderWidth: Int = 0,
    val panelAlphaPercent: Int = 0,
    val updatedAtMs: Long = 0L,
)
