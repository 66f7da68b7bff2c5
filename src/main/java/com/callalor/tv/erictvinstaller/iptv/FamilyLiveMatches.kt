/*
 * Collects live-channel catalog matches for a list of terms, searching each term in order for up
 * to 20 results and appending them as found, without removing duplicates.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import java.util.concurrent.CancellationException

private suspend fun familyLiveMatches(
    familyTerms: List<String>,
    context: Context,
    activePlaylistId: String?,
    catalogDao: IptvDao?,
): ArrayList<StreamEntity> {
    val matches = ArrayList<StreamEntity>()
    for (term in familyTerms) {
        // Stop searching further terms once 60 live matches are collected.
        if (matches.size >= 60) break
        val found = try {
            searchNormalizedCatalog(
                context = context,
                activePlaylistId = activePlaylistId,
                dao = catalogDao,
                queryRaw = term,
                limit = 20,
                types = listOf(ContentType.LIVE),
            )
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
            emptyList()
        }
        // The cap is checked only before a search, so the list can pass 60: at 59 matches, one
        // more term can add 20, giving 79.
        matches += found
    }
    return matches
}
