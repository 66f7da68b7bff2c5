/*
 * When the host effect is disposed, resets the live frame rate controller, passing an unmount
 * reason string.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

private class SharedVlcLiveSurfaceHostFrameRateDispose(
    private val liveFrameRateController: LiveFrameRateController,
) : DisposableEffectResult {
    override fun dispose() {
        liveFrameRateController.reset("surface_host_unmount")
    }
}
