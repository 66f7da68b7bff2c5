/*
 * Bundles a poster entry with its index, title, rating, id and optional release.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class MediaPosterSortKey(
    val entry: PosterEntry,
    val index: Int,
    val title: String,
    val rating: Float,
    val id: Int,
    val release: String = "",
)
