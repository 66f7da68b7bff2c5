/*
 * Holds a start destination each for TV, radio, movies and series, plus a millisecond update time.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TvStartDestinationsState(
    val tv: TvStartDestination = TvStartDestination(),
    val radio: TvStartDestination = TvStartDestination(),
    val movies: TvStartDestination = TvStartDestination(),
    val series: TvStartDestination = TvStartDestination(),
    val updatedAtMs: Long = 0L,
)
