/*
 * Holds whether the profile overlay and the general overlay are open.
 */
package com.callalor.tv.erictvinstaller.iptv

data class StartupOverlayOpenState(
    val profileOverlayOpen: Boolean,
    val overlayOpen: Boolean
)
