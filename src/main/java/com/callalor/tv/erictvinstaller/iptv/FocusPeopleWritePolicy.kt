/*
 * Decides whether people data may be written to a row, from the TMDB ids of the sources that
 * supplied people. tmdbSourceIds gathers those ids, and rule reduces them to a Rule.
 */
package com.callalor.tv.erictvinstaller.iptv

object FocusPeopleWritePolicy {

    data class Rule(
        val always: Boolean,
        /** Si [always] est false : écrire seulement si le tmdbId source vaut [onlyIfRowTmdbId]. */
        val onlyIfRowTmdbId: Int?,
    )

    fun rule(tmdbSourceIds: List<Int?>): Rule {
        /**
         * Null, zero and negative ids are dropped and duplicates merged, so [5, 5, null] leaves
         * one id, 5.
         */
        val distinct = tmdbSourceIds.mapNotNull { id -> id?.takeIf { it > 0 } }.distinct()
        return when (distinct.size) {
            0 -> Rule(always = true, onlyIfRowTmdbId = null)
            // With one agreed id, writing needs the row's TMDB id to match it.
            1 -> Rule(always = false, onlyIfRowTmdbId = distinct[0])
            else -> Rule(always = false, onlyIfRowTmdbId = null)
        }
    }

    fun tmdbSourceIds(
        infoGavePeople: Boolean,
        infoTmdbId: Int?,
        extrasGavePeople: Boolean,
        extrasTmdbId: Int?,
    ): List<Int?> = buildList {
        // Null ids are still added here; rule filters them out afterward.
        if (infoGavePeople) add(infoTmdbId)
        if (extrasGavePeople) add(extrasTmdbId)
    }
}
