/*
 * Pairs a poster entry with its content type for actions.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class MediaPosterActionRequest(
    val contentType: ContentType,
    val entry: PosterEntry,
)
