package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import java.util.concurrent.CancellationException

/**
 * Cherche les variantes LIVE d'un titre dans le catalogue local :
 * limite 24, échec = liste vide.
 */
suspend fun bestVariantSearch(
    context: Context,
    activePlaylistId: String?,
    catalogDao: IptvDao,
    variantBase: String,
): List<StreamEntity> {
    // L'annulation est propagée, les autres erreurs donnent une liste vide.
    val result: Result<List<StreamEntity>> = try {
        Result.success(
            searchNormalizedCatalog(
                context,
                activePlaylistId,
                catalogDao,
                variantBase,
                limit = 24,
                types = listOf(ContentType.LIVE),
            ),
        )
    } catch (e: CancellationException) {
        // Caught before Exception, which would otherwise swallow coroutine cancellation.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
    // Any other failure gives an empty list, so callers cannot tell it from no match.
    return result.getOrDefault(emptyList())
}
