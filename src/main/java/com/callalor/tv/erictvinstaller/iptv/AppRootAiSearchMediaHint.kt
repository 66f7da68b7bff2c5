/*
 * Lists four media kinds (live, radio, program and replay), visible within this module.
 */
package com.callalor.tv.erictvinstaller.iptv

internal enum class AppRootAiSearchMediaHint {
    LIVE,
    RADIO,
    PROGRAM,
    REPLAY
}
