/*
 * Finds other catalog versions of the current series in the active playlist by matching normalized
 * title keys, with an optional year hint.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

internal class SeriesChooserRawVariants(
    private val context: Context,
    private val activePlaylistId: String,
    private val currentId: Int?,
    private val candidates: List<String>,
    private val yearHint: Int?,
) {
    /**
     * The current id is passed as excludeId so the series is not offered as its own version, and a
     * limit of 8 caps the request.
     */
    suspend operator fun invoke(): List<CatalogTitleIndex.Match> = catalogVersionsOfStream(
        context = context,
        playlistId = activePlaylistId,
        typeMode = "SERIES",
        excludeId = currentId,
        normalizedTitleKeys = candidates,
        limit = 8,
        yearHint = yearHint
    )
}
