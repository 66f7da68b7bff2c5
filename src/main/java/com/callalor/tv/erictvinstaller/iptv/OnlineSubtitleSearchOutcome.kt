/*
 * Carries a search result: ok, then the hits found or an error message.
 */
package com.callalor.tv.erictvinstaller.iptv

data class OnlineSubtitleSearchOutcome(
    val ok: Boolean,
    val results: List<OnlineSubtitleResult> = emptyList(),
    val message: String = ""
)
