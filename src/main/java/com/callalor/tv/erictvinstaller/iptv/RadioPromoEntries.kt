/*
 * Holds two lists of home entries: one for movies, one for series.
 */
package com.callalor.tv.erictvinstaller.iptv

data class RadioPromoEntries(
    val movies: List<HomeEntry>,
    val series: List<HomeEntry>
)
