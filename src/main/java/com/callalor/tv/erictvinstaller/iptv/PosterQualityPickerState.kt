package com.callalor.tv.erictvinstaller.iptv

/**
 * State of the quality picker for a poster entry.
 */
internal data class PosterQualityPickerState(
    val entry: PosterEntry,
    val options: List<CatalogTitleIndex.Match>,
    val playbackLabels: Map<Int, String> = emptyMap(),
    val playbackProgress: Map<Int, Float> = emptyMap()
)
