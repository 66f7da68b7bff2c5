/*
 * Lists four series detail sections, private to this file: Trailers, Actors, Directors, Related.
 */
package com.callalor.tv.erictvinstaller.iptv

private enum class SeriesDetailSnapSection {
    Trailers,
    Actors,
    Directors,
    Related
}
