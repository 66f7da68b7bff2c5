/*
 * Five states a source badge can show, from absent to another source.
 */
package com.callalor.tv.erictvinstaller

// Badge "Source"
enum class SourceBadgeState {
    NOT_PRESENT,
    SERVER,
    PLAY_STORE,
    FIRETV_APPSTORE,
    OTHER
}
