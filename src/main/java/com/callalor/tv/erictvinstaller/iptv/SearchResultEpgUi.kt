/*
 * Holds one search result's programme-guide title and an optional, nullable progress value.
 */
package com.callalor.tv.erictvinstaller.iptv

data class SearchResultEpgUi(
    val title: String,
    val progress: Float?
)
