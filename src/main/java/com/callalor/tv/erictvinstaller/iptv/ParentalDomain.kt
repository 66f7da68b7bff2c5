/*
 * Each content kind appears twice: once as a single item and once as its group.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class ParentalDomain {
    TV_STREAM,
    TV_GROUP,
    MOVIE,
    MOVIE_GROUP,
    SERIES,
    SERIES_GROUP,
    RADIO,
    RADIO_GROUP
}
