/*
 * Declares three constants for how a start page is launched.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class StartPageLaunch {
    NONE,
    LAST,
    FIXED
}
