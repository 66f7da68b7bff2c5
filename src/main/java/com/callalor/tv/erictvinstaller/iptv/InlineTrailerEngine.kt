package com.callalor.tv.erictvinstaller.iptv

/** Lecteur Android ou VLC embarqué. */
enum class InlineTrailerEngine {
    /**
     * Declaration order sets ordinal and compareTo. Reordering changes both.
     */
    ANDROID,
    VLC,
}
