/*
 * failureAction returns HIDE once a first frame has rendered, otherwise FALL_BACK_TO_VLC.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class InlineTrailerFailureAction {
    FALL_BACK_TO_VLC,
    HIDE,
}
