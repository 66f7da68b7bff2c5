/*
 * Lists the four movie detail sections: trailers, actors, directors, related.
 */
package com.callalor.tv.erictvinstaller.iptv

private enum class MovieDetailSnapSection {
    Trailers,
    Actors,
    Directors,
    Related
}
