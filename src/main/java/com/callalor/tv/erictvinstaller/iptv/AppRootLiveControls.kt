/*
 * Holds the live and zap action controllers with the zap preview label and shared fullscreen flag.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class AppRootLiveControls(
    val liveActions: AppRootLiveActionController,
    val liveZapActions: AppRootLiveZapActions,
    val zapPreviewLabel: String,
    val sharedLiveFullscreenActive: Boolean
)
