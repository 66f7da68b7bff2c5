package com.callalor.tv.erictvinstaller.iptv

/**
 * Whether the main menu currently holds focus.
 */
internal object MainMenuFocusGate {
    var hasFocus: Boolean = false
}
