/*
 * Immutable private record of one online subtitle's URL, selection id and descriptive fields.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class OnlineSubtitleAttachRequest(
    val subtitleUrl: String,
    val selectionId: String,
    val label: String,
    val provider: String,
    val language: String,
    val fps: String,
)
