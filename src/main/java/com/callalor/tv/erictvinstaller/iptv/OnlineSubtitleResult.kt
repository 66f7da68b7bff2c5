/*
 * Holds one subtitle search hit; search outcomes carry a list of these.
 */
package com.callalor.tv.erictvinstaller.iptv

data class OnlineSubtitleResult(
    val id: String,
    val token: String,
    val provider: String,
    val label: String,
    val releaseName: String,
    val language: String,
    val format: String,
    val fps: String
)
