/*
 * Holds the TMDB id and year a provider reports for a work; either may be null.
 */
package com.callalor.tv.erictvinstaller.iptv

data class StartupProviderWorkIdentity(
    val tmdbId: Int?,
    val year: Int?
)
