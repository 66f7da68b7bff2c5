package com.callalor.tv.erictvinstaller.iptv

import java.text.Normalizer

/** Rules of the TMDB person search: which queries to send, which candidate is the person asked for. */
object PersonSearchPolicy {
    private val DIACRITICS = Regex("\\p{InCombiningDiacriticalMarks}+")
    private val NON_ALNUM = Regex("[^\\p{L}\\p{N}]+")

    /** Lowercase, accent-free words of a name, e.g. "Zoé  Saldaña" -> "zoe saldana". */
    fun normalizedName(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFD).replace(DIACRITICS, "")
            .lowercase().replace(NON_ALNUM, " ").trim()

    /**
     * The name as typed, then its plain form when it differs. A one-word name is searched only
     * when [allowExactSingleName] is set.
     */
    fun queries(query: String, allowExactSingleName: Boolean): List<String> {
        val typed = query.trim().replace(Regex("\\s+"), " ")
        val plain = normalizedName(typed)
        if (plain.isBlank()) return emptyList()
        if (!allowExactSingleName && !plain.contains(' ')) return emptyList()
        return listOf(typed, plain).distinct()
    }

    /** Same words in any order ("Hanks Tom" is "Tom Hanks"). */
    fun matchesResolvedName(requested: String, resolved: String): Boolean {
        val a = normalizedName(requested).split(' ').filter { it.isNotBlank() }.sorted()
        return a.isNotEmpty() && a == normalizedName(resolved).split(' ').filter { it.isNotBlank() }.sorted()
    }

    /** Votes of the person's known works: the better known namesake wins. */
    fun workVotes(candidate: PersonSearchCandidate): Int = candidate.knownFor.sumOf { it.voteCount }

    /** The candidate whose name is the one asked for; among namesakes, the best known. */
    fun selectPersonId(query: String, candidates: List<PersonSearchCandidate>, allowExactSingleName: Boolean): Int? {
        if (queries(query, allowExactSingleName).isEmpty()) return null
        return candidates.filter { matchesResolvedName(query, it.name) }
            .sortedWith(PersonSearchVotesComparator().thenByDescending { it.popularity })
            .firstOrNull()?.id
    }
}
