/*
 * Holds the startup top bar's offset in dp together with its alpha value.
 */
package com.callalor.tv.erictvinstaller.iptv

data class StartupTopBarScrollState(
    val offsetDp: Float,
    val alpha: Float,
)
