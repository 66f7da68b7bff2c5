/*
 * Adds catalog entries found through a person's TMDB credits to a global search. Any failure other
 * than cancellation yields an empty list.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import java.util.concurrent.CancellationException

internal suspend fun appRootGlobalSearchTmdbExtra(
    classicPersonLookup: Boolean,
    localResults: List<StreamEntity>,
    context: Context,
    activePlaylistId: String,
    dao: IptvDao,
    personLookupName: String,
    personHint: TmdbClient.TmdbCastMember?,
    norm: String,
): List<StreamEntity> {
    return try {
        // In classic person lookup nothing is excluded; otherwise the local results' (type, id)
        // pairs are passed so the credits search can leave them out.
        val seenKeys: Set<Pair<String, Int>> =
            if (classicPersonLookup) emptySet() else localResults.map { it.type to it.id }.toSet()
        val tmdbPid = personHint?.tmdbPersonId
        // A normalized query with director wording, matched on whole words, sets preferDirector.
        val directorish =
            Regex("\\b(realisateur|realisatrice|realise par)\\b").containsMatchIn(norm)
        searchCatalogByTmdbPersonCredits(
            context = context,
            playlistId = activePlaylistId,
            dao = dao,
            personName = personLookupName,
            tmdbPersonId = tmdbPid,
            seenKeys = seenKeys,
            maxCount = 80,
            preferDirector = directorish,
        )
    } catch (e: CancellationException) {
        // Rethrown so that cancellation still stops the coroutine instead of being turned into an
        // empty list.
        throw e
    } catch (_: Exception) {
        emptyList()
    }
}
