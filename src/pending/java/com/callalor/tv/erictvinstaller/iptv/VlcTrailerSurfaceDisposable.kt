/*
 * On disposal, asks the playback session to prepare for surface disposal and ignores any exception
 * it throws. On the low-heap Xiaomi Mi Box profile, only the first disposal that flips the shared
 * AtomicBoolean from false to true goes ahead, and later ones return early.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.atomic.AtomicBoolean

internal class VlcTrailerSurfaceDisposable(
    private val legacyMiBoxPreRemovalSettled: AtomicBoolean,
    private val scope: DisposableEffectScope,
    private val session: VlcPlaybackSession
) : DisposableEffectResult {
    override fun dispose() {
        if (DeviceProfile.isLowHeapXiaomiMiBox &&
            !legacyMiBoxPreRemovalSettled.compareAndSet(false, true)
        ) {
            return
        }
        runCatching {
            session.prepareForSurfaceDispose(
                "trailer_inline_surface_dispose",
                true
            )
        }
    }
}
