/*
 * Result of a profile key press: nothing, a click, or a long press.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class StartupProfilePressAction {
    NONE,
    CLICK,
    LONG_PRESS
}
