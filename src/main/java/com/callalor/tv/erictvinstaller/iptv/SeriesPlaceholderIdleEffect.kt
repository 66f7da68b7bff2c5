package com.callalor.tv.erictvinstaller.iptv

/**
 * Has no body: calling it changes no state.
 */
internal fun seriesPlaceholderIdleEffect() {
    // Aucun effet : rien à faire ici.
}
