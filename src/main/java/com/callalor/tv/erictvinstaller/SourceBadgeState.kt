package com.callalor.tv.erictvinstaller

// Badge "Source"
private enum class SourceBadgeState {
    /**
     * File-private, so no other file can reference these badge states.
     */
    NOT_PRESENT,
    SERVER,
    PLAY_STORE,
    FIRETV_APPSTORE,
    OTHER
}
