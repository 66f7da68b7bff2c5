/*
 * Names the two track categories: audio and subtitle.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class VlcTrackKind {
    AUDIO,
    SUBTITLE
}
