/*
 * Starts VOD poster artwork prefetch 300 ms after the sorted entry list changes, and skips an
 * empty list.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun SchedulePosterPrefetchAfterDelay(
    vodSortedDisplayEntries: List<PosterEntry>,
    schedulePosterArtworkPrefetch: (ContentType, List<PosterEntry>) -> Unit,
) {
    // If the list changes within 300 ms, the pending delay is cancelled, so only the latest list
    // is prefetched.
    LaunchedEffect(vodSortedDisplayEntries) {
        if (vodSortedDisplayEntries.isNotEmpty()) {
            kotlinx.coroutines.delay(300L)
            schedulePosterArtworkPrefetch(ContentType.VOD, vodSortedDisplayEntries)
        }
    }
}
