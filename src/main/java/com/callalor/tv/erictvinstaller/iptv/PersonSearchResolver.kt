/*
 * Turns a person search query into a person id. PersonSearchPolicy builds the queries and picks
 * the id. A cache entry, keyed by language, the single-name flag and the first query, is returned
 * without searching. Otherwise up to two injected searches run under a timeout, and the outcome is
 * cached.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

class PersonSearchResolver(
    private val cache: PersonIdentityCache = PersonIdentityCache(),
    private val timeoutMs: Long = 12_000L
) {
    suspend fun resolve(
        query: String,
        language: String,
        allowExactSingleName: Boolean = false,
        search: suspend (String) -> List<PersonSearchCandidate>
    ): Int? {
        currentCoroutineContext().ensureActive()

        val searchQueries = PersonSearchPolicy.queries(query, allowExactSingleName)
        if (searchQueries.isEmpty()) return null

        val safeLanguage = language.lowercase().take(32)
        // Only the first query is in the key, so query lists sharing a first query share one
        // entry; language is lowercased and capped at 32 characters.
        val cacheKey = "works-v2|$safeLanguage|$allowExactSingleName|${searchQueries.first()}"
        cache.get(cacheKey)?.let { return it.personId }

        return try {
            // The timeout is clamped to 1..12000 ms, so 30000 becomes 12000; a timeout yields null
            // and caches nothing.
            withTimeoutOrNull(timeoutMs.coerceIn(1L, 12_000L)) {
                val collected = ArrayList<PersonSearchCandidate>(40)

                for (searchQuery in searchQueries.take(2)) {
                    currentCoroutineContext().ensureActive()

                    // Candidates accumulate, so the second pass selects over up to 40 results from
                    // both queries.
                    collected += search(searchQuery).take(20)

                    currentCoroutineContext().ensureActive()

                    PersonSearchPolicy.selectPersonId(
                        query,
                        collected,
                        allowExactSingleName
                    )?.let { personId ->
                        cache.put(cacheKey, personId)
                        return@withTimeoutOrNull personId
                    }
                }

                // No match: remember the miss so the same lookup is not repeated
                currentCoroutineContext().ensureActive()
                cache.put(cacheKey, null)
                null
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation is never swallowed by the generic catch below.
            throw cancellation
        } catch (_: Exception) {
            null
        }
    }
}
