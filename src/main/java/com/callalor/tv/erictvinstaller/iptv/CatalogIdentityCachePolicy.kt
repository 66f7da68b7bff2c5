package com.callalor.tv.erictvinstaller.iptv

/** Règle titre/année des caches d'habillage : deux années lues ne doivent pas se contredire. */
internal object CatalogIdentityCachePolicy {
    /**
     * The first year found in each text is compared with [TitleNormalizer.yearCompatible] (one
     * year apart still matches). A text without a year never conflicts.
     */
    fun yearsDoNotConflict(primaryTitle: String?, candidateTitle: String?): Boolean {
        val primaryYear = TitleNormalizer.parseYear(primaryTitle) ?: return true
        val candidateYear = TitleNormalizer.parseYear(candidateTitle) ?: return true
        return TitleNormalizer.yearCompatible(primaryYear, candidateYear)
    }
}
