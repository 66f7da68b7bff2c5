package com.callalor.tv.erictvinstaller.iptv

/**
 * Transmet la progression du tri à l’overlay de synchronisation.
 */
fun appRootNotifyMediaSortOverlay(
    onSyncOverlayChange: (Pair<String, Float>?) -> Unit,
    overlayLabel: String,
    progress: Float,
) {
    // Always sends a non-null pair; this never clears the overlay.
    onSyncOverlayChange(overlayLabel to progress)
}
