/*
 * Retries an AI genre search by seeding candidates from the catalog, with a per-type limit of 100.
 * Any failure except cancellation yields an empty list.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import java.util.concurrent.CancellationException

private suspend fun appRootGlobalSearchRetryGenreSeed(
    dao: IptvDao,
    aiGenreQueryText: String,
    intent: AiSearchIntent,
): List<StreamEntity> {
    return try {
        // A blank intent genre is passed as null, so no genre hint is used.
        appRootAiGenreCandidateSeed(
            dao = dao,
            genreControlText = aiGenreQueryText,
            genreHintRaw = intent.genre.ifBlank { null },
            keywords = intent.keywords,
            perTypeLimit = 100,
        )
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        emptyList()
    }
}
