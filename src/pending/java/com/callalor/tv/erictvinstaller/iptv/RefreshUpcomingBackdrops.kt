/*
 * Fetches upcoming backdrops on Dispatchers.IO. A fetch error becomes an empty list, so nothing is
 * applied. Results are cached and sent to the UI only if the request is still current and the list
 * is non-empty.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.refreshUpcomingBackdrops(
    prefs: SharedPreferences,
    onUpcomingBackdrops: (List<String>) -> Unit,
    onBackdropIndex: (Int) -> Unit,
    key: String,
    isRequestCurrent: () -> Boolean,
    scope: String,
) {
    val backdrops = try {
        withContext(Dispatchers.IO) {
            fetchUpcomingBackdropsForKey(key)
        }
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Exception) {
        emptyList()
    }
    // Stops here if the coroutine was cancelled while the fetch was running.
    coroutineContext.ensureActive()
    val canApply = currentTmdbDiscoveryScope(isRequestCurrent, prefs, scope) && backdrops.isNotEmpty()
    if (canApply) {
        try {
            saveCachedTmdbUpcomingBackdrops(prefs, backdrops)
            onUpcomingBackdrops(backdrops)
            // The start index is epoch seconds modulo the list size. For example, 1000 s with 24
            // backdrops gives 16.
            onBackdropIndex((System.currentTimeMillis() / 1000L % backdrops.size).toInt().coerceAtLeast(0))
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            // L’UI garde les backdrops déjà affichés si la mise à jour échoue.
        }
    }
}
