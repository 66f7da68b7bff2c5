/*
 * Kinds of Android inline-trailer failure, as four plain constants.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class InlineTrailerAndroidFailure {
    UNSUPPORTED_MEDIA,

    FIRST_FRAME_TIMEOUT,

    NETWORK_OR_OTHER,

    LAUNCH_REFUSED,
}
