/*
 * Runs the normalized catalog search for the fast query and treats any failure as an empty result.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import java.util.concurrent.CancellationException

suspend fun loadFastLocalResults(
    context: Context,
    activePlaylistId: String,
    catalogDao: IptvDao,
    fastSearchQuery: String,
    localSearchResultLimit: Int,
    fastSearchTypes: List<ContentType>,
): List<StreamEntity> = try {
    searchNormalizedCatalog(
        context = context,
        activePlaylistId = activePlaylistId,
        dao = catalogDao,
        queryRaw = fastSearchQuery,
        limit = localSearchResultLimit,
        types = fastSearchTypes,
    )
} catch (e: CancellationException) {
    // Cancellation is rethrown so a cancelled coroutine stops instead of returning an empty list.
    // Without this clause, the general Exception catch below would swallow it.
    throw e
} catch (e: Exception) {
    // Callers cannot tell a failed search from a search that found no matches.
    emptyList()
}
