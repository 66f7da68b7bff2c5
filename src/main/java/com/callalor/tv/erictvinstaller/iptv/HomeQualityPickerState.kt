/*
 * File-private: one entry, its option matches, and Int-keyed label and progress maps that default
 * to empty.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class HomeQualityPickerState(
    val entry: HomeEntry,
    val options: List<CatalogTitleIndex.Match>,
    val playbackLabels: Map<Int, String> = emptyMap(),
    val playbackProgress: Map<Int, Float> = emptyMap()
)
