/*
 * Lists the five visual states of radio playback, from idle to error.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class RadioPlaybackVisualState {
    IDLE,
    CONNECTING,
    BUFFERING,
    READY,
    ERROR
}
