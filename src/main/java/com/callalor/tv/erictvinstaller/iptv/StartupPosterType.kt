/*
 * Tells which kind of item a startup poster shows: a movie or a series.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class StartupPosterType {
    MOVIE,
    SERIES
}
