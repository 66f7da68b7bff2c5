/*
 * Schedules series poster artwork prefetch for the sorted display entries after a short pause, and
 * starts over whenever that list changes.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

@Composable
internal fun seriesPosterPrefetchScheduler(
    seriesSortedDisplayEntries: List<PosterEntry>,
    schedulePosterArtworkPrefetchCallback: (ContentType, List<PosterEntry>, Int?, Int?) -> Unit
) {
    LaunchedEffect(seriesSortedDisplayEntries) {
        if (seriesSortedDisplayEntries.isEmpty()) return@LaunchedEffect
        // A new list arriving within these 300 ms cancels this effect, so rapid re-sorts lead only
        // to the last prefetch.
        delay(300)
        schedulePosterArtworkPrefetch(schedulePosterArtworkPrefetchCallback, ContentType.SERIES, seriesSortedDisplayEntries, null, 16)
    }
}
