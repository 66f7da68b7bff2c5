/*
 * Immutable parental-control settings: an enabled flag, a pinHash string, sets of protected group
 * and stream IDs, and per-area lock flags, all false or empty by default.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TvParentalState(
    val enabled: Boolean = false,
    val pinHash: String = "",
    val protectedGroupIds: Set<String> = emptySet(),
    val protectedStreamIds: Set<String> = emptySet(),
    val lockApplication: Boolean = false,
    val lockLive: Boolean = false,
    val lockMovies: Boolean = false,
    val lockSeries: Boolean = false,
    val lockRadio: Boolean = false,
    val lockReplay: Boolean = false,
    val lockProgramsTv: Boolean = false,
    val updatedAtMs: Long = 0L,
)
