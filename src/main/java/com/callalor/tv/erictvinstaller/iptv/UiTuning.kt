/*
 * Bundles three alpha levels, for background scrim, posters and left menu, with defaults.
 */
package com.callalor.tv.erictvinstaller.iptv

data class UiTuning(
    val backgroundScrimAlpha: Float = 0.28f,
    val postersAlpha: Float = 1.00f,
    val leftMenuAlpha: Float = 0.55f
)
