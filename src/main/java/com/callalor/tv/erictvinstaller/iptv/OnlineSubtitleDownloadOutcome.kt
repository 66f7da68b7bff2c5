/*
 * Carries a download result: ok, then a local url or an error message.
 */
package com.callalor.tv.erictvinstaller.iptv

data class OnlineSubtitleDownloadOutcome(
    val ok: Boolean,
    val url: String = "",
    val message: String = ""
)
