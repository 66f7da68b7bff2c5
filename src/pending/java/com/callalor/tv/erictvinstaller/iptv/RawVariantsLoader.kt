/*
 * Looks up catalog versions of one home entry for the active playlist. It passes the entry's id to
 * catalogVersionsOfStream together with the type, the candidate strings, a fixed 8 and the
 * optional year hint.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import kotlinx.coroutines.CoroutineScope

private class RawVariantsLoader(
    private val context: Context,
    private val activePlaylistId: String,
    private val type: String,
    private val entry: HomeEntry,
    private val candidates: List<String>,
    private val yearHint: Int?
) {
    suspend operator fun invoke(loaderScope: CoroutineScope): List<CatalogTitleIndex.Match> {
        return catalogVersionsOfStream(
            context,
            activePlaylistId,
            type,
            entry.id,
            candidates,
            8,
            yearHint
        )
    }
}
