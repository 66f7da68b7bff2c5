/*
 * Lists the artwork categories; FALLBACK is the default kind in both artwork data classes.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class ReplayArtworkKind {
    MOVIE, SERIES, SHOW, FALLBACK
}
