package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import java.util.concurrent.CancellationException

/**
 * Remplissage local pour VOD/Séries : recherche chaque terme de famille dans
 * le catalogue local.
 * Limite 40 par terme / 120 au total ; un terme en échec ne rapporte rien.
 */
suspend fun familyLocalMatches(
    familyTerms: List<String>,
    context: Context,
    activePlaylistId: String?,
    catalogDao: IptvDao,
): ArrayList<StreamEntity> {
    val familyLocal = ArrayList<StreamEntity>()
    for (fq in familyTerms) {
        // Checked only before a search, so the last term's results are added whole.
        if (familyLocal.size >= 120) break
        // L'annulation est propagée, les autres erreurs donnent une liste vide.
        val result: Result<List<StreamEntity>> = try {
            Result.success(
                searchNormalizedCatalog(
                    context,
                    activePlaylistId,
                    catalogDao,
                    fq,
                    limit = 40,
                    types = listOf(ContentType.VOD, ContentType.SERIES),
                ),
            )
        } catch (e: CancellationException) {
            // Must come before the Exception catch, which would otherwise swallow coroutine
            // cancellation.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // Results keep term order and are not deduplicated; a failed term adds nothing.
        familyLocal.addAll(result.getOrDefault(emptyList()))
    }
    return familyLocal
}
