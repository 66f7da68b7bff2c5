package com.callalor.tv.erictvinstaller.iptv

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer

/**
 * Video renderer that also applies the set-output-surface workaround to every
 * non-Google codec while the FireOS surface quirk is active.
 */
@OptIn(UnstableApi::class)
class FireOsVideoRenderer(builder: MediaCodecVideoRenderer.Builder) :
    MediaCodecVideoRenderer(builder) {
    /**
     * Keeps every codec the base class already flags and, while the quirk is active, adds every
     * codec whose name does not start with "OMX.google".
     */
    override fun codecNeedsSetOutputSurfaceWorkaround(name: String): Boolean =
        super.codecNeedsSetOutputSurfaceWorkaround(name) ||
            (FireOsSurfaceQuirk.active && !name.startsWith("OMX.google"))
}
