/*
 * Declares five constants for choosing what a start page opens.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class StartPageOpenChoice {
    ALL,
    FAVORITES,
    RECENT,
    CONTINUE,
    PLATFORM
}
