/*
 * File-private pairing of the displayed sections with their layout rows.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class HomeLayoutState(
    val displayedSections: List<HomeSection>,
    val rows: List<HomeLayoutRow>
)
