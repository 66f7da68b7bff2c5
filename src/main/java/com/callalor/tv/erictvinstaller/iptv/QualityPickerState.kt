/*
 * Holds a pending TMDB open, its candidate catalog matches, and integer-keyed playback labels and
 * progress, which default to empty maps.
 */
package com.callalor.tv.erictvinstaller.iptv

data class QualityPickerState(
    val pending: PendingTmdbOpen,
    val options: List<CatalogTitleIndex.Match>,
    val playbackLabels: Map<Int, String> = emptyMap(),
    val playbackProgress: Map<Int, Float> = emptyMap()
)
