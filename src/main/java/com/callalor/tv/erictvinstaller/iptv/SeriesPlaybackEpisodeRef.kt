/*
 * Holds a single episode id as a value with data-class equality.
 */
package com.callalor.tv.erictvinstaller.iptv

data class SeriesPlaybackEpisodeRef(
    val id: Int
)
