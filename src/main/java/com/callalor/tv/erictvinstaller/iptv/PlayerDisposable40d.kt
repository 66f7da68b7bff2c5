/*
 * On leaving composition, tells the session to prepare for surface disposal with a fixed reason
 * tag.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal fun DisposableEffectScope.playerVideoLayoutDispose40d(
    session: VlcPlaybackSession,
    isTrailerPlayback: Boolean,
): DisposableEffectResult =
    onDispose {
        // Any exception from the session is caught and dropped.
        runCatching { session.prepareForSurfaceDispose("video_layout_dispose") }
    }
