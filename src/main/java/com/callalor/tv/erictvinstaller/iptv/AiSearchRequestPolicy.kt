/*
 * Decides from the wording of a query whether a search may widen to a whole saga or series family.
 * Regexes are matched against a text that has only letters, digits and spaces.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object AiSearchRequestPolicy {
    fun allowsFamilyExpansion(query: String): Boolean {
        val normalized = query.normalizeForSearch().replace(Regex("[^a-z0-9]+"), " ").trim()
        val isExclusive = Regex("\\b(?:un seul|une seule|seulement|uniquement|sans|sauf|except[e]?|exclu[a-z]*|pas|aucun[e]?|ni)\\b")
            .containsMatchIn(normalized)
        // Exclusion words win. A query with both an exclusion word such as "sans" and a collection
        // phrase returns false.
        if (isExclusive) return false
        val asksForCollection = Regex("\\b(?:saga|franchise|integrale|collection complete)\\b")
            .containsMatchIn(normalized) ||
            Regex("\\b(?:tous|tout|toutes) (?:les |la )?(?:films|volets|episodes|saisons|serie|series)\\b")
                .containsMatchIn(normalized)
        return asksForCollection
    }
}
