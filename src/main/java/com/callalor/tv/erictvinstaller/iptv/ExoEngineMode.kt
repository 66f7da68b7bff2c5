/*
 * Selects which kind of playback an Exo launch serves.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class ExoEngineMode {
    LIVE,
    VOD,
    CATCHUP,
}
