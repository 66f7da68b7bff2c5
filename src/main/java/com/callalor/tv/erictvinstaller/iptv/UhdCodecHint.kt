package com.callalor.tv.erictvinstaller.iptv

/** Codec-Familien für UHD-Kandidaten. */
enum class UhdCodecHint {
    AVC,
    HEVC,
    VP9,
    AV1,
    /**
     * UNKNOWN is a regular member, so capability sets may contain it.
     */
    UNKNOWN,
}
