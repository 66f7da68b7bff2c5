package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import java.util.concurrent.CancellationException

/** Keeps the [indexTypes] whose normalized catalog search is ready; a failed check counts as not ready. */
private fun filterReadyIndexTypes(
    indexTypes: List<ContentType>,
    context: Context,
    activePlaylistId: String?,
): Set<ContentType> = indexTypes.filterTo(mutableSetOf()) { type ->
    try {
        // Each type is checked alone, so one failing check drops only that type.
        isNormalizedCatalogSearchReady(context, activePlaylistId, listOf(type))
    } catch (c: CancellationException) {
        // Cancellation is rethrown so the coroutine stops.
        throw c
    } catch (_: Exception) {
        false
    }
}
