package com.callalor.tv.erictvinstaller.iptv

/**
 * Jury pur de l'identité TMDB d'une entrée VOD contre une oeuvre connue.
 *
 * Aucun titre, aucun score, aucune horloge ne participent ici.
 */
object ProviderWorkIdentityRule {
    enum class Verdict {
        SAME,
        DIFFERENT,
        UNKNOWN,
    }

    /**
     * Symmetric: swapping the two ids never changes the verdict.
     */
    fun compare(rowTmdbId: Int?, workTmdbId: Int?): Verdict {
        // Zero or negative ids count as absent and give UNKNOWN, never DIFFERENT.
        val row = rowTmdbId?.takeIf { it > 0 } ?: return Verdict.UNKNOWN
        val work = workTmdbId?.takeIf { it > 0 } ?: return Verdict.UNKNOWN
        return if (row == work) Verdict.SAME else Verdict.DIFFERENT
    }

    /** Le seul rejet dur : deux Ids TMDB présents et différents. */
    fun mayBe(rowTmdbId: Int?, workTmdbId: Int?): Boolean =
        compare(rowTmdbId, workTmdbId) != Verdict.DIFFERENT
}
