/*
 * Records a decoder probe result and, for 30, 50 and 60 fps, supported and unknown codecs.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Only probeSucceeded must be supplied; every set defaults empty.
 */
data class UhdDecoderCapabilities(
    val probeSucceeded: Boolean,
    val supportedAt30Fps: Set<UhdCodecHint> = emptySet(),
    val supportedAt50Fps: Set<UhdCodecHint> = emptySet(),
    val supportedAt60Fps: Set<UhdCodecHint> = emptySet(),
    val unknownAt30Fps: Set<UhdCodecHint> = emptySet(),
    val unknownAt50Fps: Set<UhdCodecHint> = emptySet(),
    val unknownAt60Fps: Set<UhdCodecHint> = emptySet(),
)
