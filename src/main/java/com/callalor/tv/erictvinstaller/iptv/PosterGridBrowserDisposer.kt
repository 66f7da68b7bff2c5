package com.callalor.tv.erictvinstaller.iptv

/**
 * Annule les coroutines en arrière-plan quand Compose arrête de montrer le navigateur.
 */
internal class PosterGridBrowserDisposer(
    private val gridNavigationJobRef: Array<kotlinx.coroutines.Job?>,
    private val detailsLoadJobRef: Array<kotlinx.coroutines.Job?>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // Each slot is nulled after cancel so later reads find no stale job.
        gridNavigationJobRef[0]?.cancel()
        gridNavigationJobRef[0] = null
        detailsLoadJobRef[0]?.cancel()
        detailsLoadJobRef[0] = null
    }
}
