/*
 * Pairs a clicked poster preview with whether it is a movie or a series.
 */
package com.callalor.tv.erictvinstaller.iptv

data class StartupPosterClick(
    val type: StartupPosterType,
    val item: StartupPosterPreview
)
