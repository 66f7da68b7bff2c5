/*
 * Builds the list of sources to try, with the primary URL's source placed first when it is added.
 */
package com.callalor.tv.erictvinstaller.iptv

object PlaybackSourceMergePolicy {
    fun mergePlaybackSources(
        url: String,
        sources: List<PlaybackSource>,
        catchup: Boolean,
        primary: (String) -> PlaybackSource
    ): List<PlaybackSource> {
        val baseSources = sources.filter { it.url.isNotBlank() }
        val merged = buildList {
            // In catchup mode the primary is skipped if a supplied source already has that URL.
            if (url.isNotBlank() && !(catchup && baseSources.any { it.url == url })) {
                add(primary(url))
            }
            addAll(baseSources)
        }
        // Keeps the first entry per URL and hint pair, where a missing hint counts as empty.
        return merged.distinctBy { it.url to (it.mimeTypeHint ?: "") }
    }
}
