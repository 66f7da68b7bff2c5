/*
 * Bundles focus callbacks and integer restore signals for the profile, movie and series rows.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class StartupFocusHandlers(
    val onProfileFocused: () -> Unit,
    val movieRestoreFocusSignal: Int,
    val onMovieRowFocused: () -> Unit,
    val seriesRestoreFocusSignal: Int,
    val onSeriesRowFocused: () -> Unit,
)
