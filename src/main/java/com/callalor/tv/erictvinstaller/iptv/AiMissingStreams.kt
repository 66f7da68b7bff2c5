package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import java.util.concurrent.CancellationException

/**
 * Résout depuis le catalogue local les clés manquantes ajoutées par l'IA.
 * Les clés illisibles, introuvables ou en échec sont ignorées.
 */
suspend fun aiMissingStreams(
    aiMissingKeys: List<String>,
    catalogDao: IptvDao,
): List<StreamEntity> {
    val aiStreams = mutableListOf<StreamEntity>()
    for (key in aiMissingKeys) {
        // Unparseable keys are skipped without a lookup.
        val pair = AiSearchCandidates.parseStreamKey(key) ?: continue
        // L'annulation est propagée, les autres erreurs donnent null.
        val result: Result<StreamEntity?> = try {
            Result.success(catalogDao.getStreamById(pair.first, pair.second))
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so cancellation stops the loop.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // A failed lookup and a missing stream both become null and are dropped; order follows the
        // keys.
        val found = result.getOrNull()
        if (found != null) {
            aiStreams += found
        }
    }
    return aiStreams
}
