package com.callalor.tv.erictvinstaller.iptv

/**
 * Une métadonnée hydratée n'est reprise que si le nouvel Id TMDB est absent ou
 * identique au précédent. Seuls les Ids TMDB participent à cette décision.
 */
object ProviderWorkPeopleCarryPolicy {
    fun keeps(previousTmdbId: Int?, newTmdbId: Int?): Boolean {
        // An absent or non-positive new id keeps the data; otherwise a null previous id drops it.
        val next = newTmdbId?.takeIf { it > 0 } ?: return true
        return ProviderWorkIdentityRule.compare(previousTmdbId, next) ==
            ProviderWorkIdentityRule.Verdict.SAME
    }
}
