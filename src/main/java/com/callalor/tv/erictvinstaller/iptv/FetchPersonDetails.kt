/*
 * Builds a TMDB person profile from an id or, when there is no valid id, from a name resolved by
 * search. Details and combined credits come back in one request on the IO dispatcher. In the light
 * mode, strict name matching with a credit limit of 1 to 90, biography translations are skipped
 * and profiles are read from and written to personSearchDetailsCache. That cache is keyed by id,
 * language, credit limit and director flag. Without a valid id, the name in the response must
 * match the requested name. Cancellation is checked between steps and rethrown, and every other
 * exception gives null.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Fiche personne (biographie, photo, filmographie “known for”).
 *
 * [requireFullNameMatch] : si aucun [personId] valide n’est fourni, la recherche par nom
 * n’accepte pas de premier résultat approximatif.
 *
 * [maxCredits] : nombre maximal de crédits de la filmographie (une valeur négative vaut 0).
 * La biographie (translations) n’est requêtée que si l’on n’est pas dans le cas
 * [requireFullNameMatch] avec [maxCredits] entre 1 et 90 ; dans ce cas,
 * [TmdbClient.TmdbPersonDetails.biography] est null et la fiche est mise en cache mémoire.
 */
internal suspend fun TmdbClient.fetchPersonDetails(
    apiKey: String,
    personId: Int?,
    personName: String?,
    language: String = "fr-FR",
    requireFullNameMatch: Boolean = false,
    maxCredits: Int = 40,
    directorOnly: Boolean = false
): TmdbClient.TmdbPersonDetails? = withContext(Dispatchers.IO) {
    if (apiKey.isBlank()) return@withContext null
    currentCoroutineContext().ensureActive()
    // Zero or negative ids count as absent, so the name search runs instead; if the search finds
    // nothing, the function returns null.
    val validPersonId = personId?.takeIf { it > 0 }
    val resolvedPersonId = validPersonId
        ?: resolvePersonId(apiKey, personName.orEmpty(), language, allowLooseSearchPick = !requireFullNameMatch)
        ?: return@withContext null
    // For example, strict matching with maxCredits 40 takes the light path, while maxCredits 0 or
    // 100 still fetches translations.
    val skipHeavyBiography = requireFullNameMatch && maxCredits in 1..90
    val memoryKey = PersonCreditContentPolicy.metadataCacheKey(
        personId = resolvedPersonId,
        language = language,
        maxCredits = maxCredits,
        directorOnly = directorOnly
    )
    if (skipHeavyBiography) {
        val mem = personSearchDetailsCache[memoryKey]
        // A cached profile is reused when the caller gave a valid id; otherwise the cached name
        // must still match the requested name.
        if (mem != null &&
            (validPersonId != null || PersonSearchPolicy.matchesResolvedName(personName.orEmpty(), mem.name))
        ) {
            return@withContext mem
        }
    }
    try {
        // The suffix extends append_to_response, so the translations arrive in the same response
        // as the credits.
        val appendTranslations = if (skipHeavyBiography) "" else ",translations"
        val detailsUrl =
            "https://api.themoviedb.org/3/person/$resolvedPersonId?api_key=$apiKey&language=$language&append_to_response=combined_credits$appendTranslations"
        val request = Request.Builder().url(detailsUrl).get().build()
        // Réponse limitée à 1 Mio
        val responseBody = personClient.newCall(request).awaitPersonJson(1_048_576L)
        val person = JSONObject(responseBody)
        currentCoroutineContext().ensureActive()
        // A response with no usable name is treated as no person at all.
        val name = person.optString("name").trim().ifBlank { return@withContext null }
        // Names reached through search are checked again against the full requested name, which
        // rejects a loose pick that does not match.
        if (validPersonId == null && !PersonSearchPolicy.matchesResolvedName(personName.orEmpty(), name)) {
            return@withContext null
        }
        val profilePath = person.optString("profile_path")
        val biography = if (skipHeavyBiography) {
            null
        } else {
            translatedPersonBiography(person)
        }
        val creditLimit = maxCredits.coerceAtLeast(0)
        val out = TmdbClient.TmdbPersonDetails(
            id = resolvedPersonId,
            name = name,
            profileUrl = tmdbImageUrl(profilePath, "w342"),
            biography = biography,
            knownForDepartment = person.optTextOrNull("known_for_department"),
            birthday = person.optTextOrNull("birthday"),
            deathday = person.optTextOrNull("deathday"),
            placeOfBirth = person.optTextOrNull("place_of_birth"),
            knownFor = parsePersonCredits(
                combinedCredits = person.optJSONObject("combined_credits"),
                maxCredits = creditLimit,
                directorsOnly = directorOnly
            )
        )
        // This last check stops a cancelled call from storing its profile in the cache.
        currentCoroutineContext().ensureActive()
        if (skipHeavyBiography) {
            personSearchDetailsCache[memoryKey] = out
        }
        out
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}
