/*
 * Immutable record of one subtitle selection; only contentKey is required, and every other field
 * defaults to empty, zero or false.
 */
package com.callalor.tv.erictvinstaller.iptv

data class PlayerSubtitleChoice(
    val contentKey: String,
    val provider: String = "",
    val token: String = "",
    val label: String = "",
    val releaseName: String = "",
    val language: String = "",
    val format: String = "",
    val fps: String = "",
    val offsetMs: Long = 0L,
    val disabled: Boolean = false,
    val updatedAtMs: Long = 0L
)
