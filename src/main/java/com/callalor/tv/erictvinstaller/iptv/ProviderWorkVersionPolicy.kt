package com.callalor.tv.erictvinstaller.iptv

import kotlin.math.abs

/**
 * Versions affichées d'une oeuvre VOD.
 *
 * Avec un Id TMDB de référence, seules les lignes de `sameWork` portant cet Id sont
 * retenues ; sinon, les lignes de `titleMatches` sans Id TMDB. La référence est toujours
 * conservée dans la liste plafonnée à `maxVariants`.
 */
object ProviderWorkVersionPolicy {
    fun <T> versions(
        referenceId: Int?,
        referenceTmdbId: Int?,
        reference: T?,
        sameWork: List<T>,
        titleMatches: List<T>,
        maxVariants: Int,
        idOf: (T) -> Int,
        tmdbIdOf: (T) -> Int?,
        // Optionnels : restreignent `sameWork` à la même partie et à une année proche (±1).
        nameOf: ((T) -> String)? = null,
        yearOf: ((T) -> Int?)? = null,
    ): List<T> {
        // A limit below 1 becomes 1, so the reference still fits.
        val limit = maxVariants.coerceAtLeast(1)
        val workTmdbId = referenceTmdbId?.takeIf { it > 0 }
        val referencePart = if (reference != null && nameOf != null) {
            ProviderWorkPartMarker.of(nameOf(reference))
        } else {
            null
        }
        val referenceYear = if (reference != null && yearOf != null) yearOf(reference) else null
        val candidates = workTmdbId?.let { workId ->
            sameWork.filter { candidate ->
                tmdbIdOf(candidate) == workId &&
                    (
                        referenceId != null && idOf(candidate) == referenceId ||
                            samePartAndYear(referencePart, nameOf, yearOf, referenceYear, candidate)
                        )
            }
        } ?: titleMatches.filter { (tmdbIdOf(it) ?: 0) <= 0 }
        val output = ArrayList<T>(candidates.size + 1)
        // Deduplicates by idOf and keeps the first occurrence.
        val seen = HashSet<Int>()
        fun add(value: T) {
            if (seen.add(idOf(value))) output += value
        }

        candidates.forEach(::add)
        // The reference is put first only when no candidate already carries its id.
        if (reference != null && referenceId != null && referenceId !in seen) {
            output.add(0, reference)
            seen += referenceId
        }
        if (output.size <= limit) return output

        val capped = ArrayList<T>(output.subList(0, limit))
        if (referenceId != null && referenceId in seen &&
            capped.none { idOf(it) == referenceId }
        ) {
            // If capping dropped the reference, it takes the last slot: limit 3 with the reference
            // at index 4 gives items 0, 1 and the reference.
            output.firstOrNull { idOf(it) == referenceId }?.let { capped[capped.lastIndex] = it }
        }
        return capped
    }

    /** Les données connues doivent concorder ; l'absence d'un champ légitime ne suffit pas à écarter. */
    private fun <T> samePartAndYear(
        referencePart: String?,
        nameOf: ((T) -> String)?,
        yearOf: ((T) -> Int?)?,
        referenceYear: Int?,
        candidate: T,
    ): Boolean {
        // A reference without a part marker yields "", so a candidate titled "part 2" is still
        // rejected.
        if (referencePart != null && nameOf != null &&
            ProviderWorkPartMarker.of(nameOf(candidate)) != referencePart
        ) return false
        val candidateYear = yearOf?.invoke(candidate)
        // A missing year on either side passes; 2019 vs 2020 passes, 2018 vs 2020 fails.
        return referenceYear == null || candidateYear == null ||
            abs(referenceYear - candidateYear) <= 1
    }
}
