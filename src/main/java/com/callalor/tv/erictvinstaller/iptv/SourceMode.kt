/*
 * Selects between two source kinds: an M3U playlist or the Xtream API.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class SourceMode {
    M3U,
    XTREAM_API,
}
