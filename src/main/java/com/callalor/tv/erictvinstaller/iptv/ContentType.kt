package com.callalor.tv.erictvinstaller.iptv

/**
 * Types de contenu IPTV.
 */

enum class ContentType {
    /**
     * Declaration order fixes ordinal() and values() order, so reordering changes both.
     */
    LIVE,
    RADIO,
    VOD,
    SERIES
}
