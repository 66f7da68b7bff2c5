/*
 * Value naming the focused poster's work: type, TMDB id, title and date.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class StartupFocusedIdentityInterest(
    val type: StartupPosterType,
    val tmdbId: Int,
    val title: String,
    val date: String?,
)
