/*
 * Ranks cached variants for one work and one candidate page by whether they confirm it, checking
 * both variants against the work's id, its year and the page's titles on every comparison.
 */
package com.callalor.tv.erictvinstaller.iptv

// Orders variants that confirm the work before the others.
private class PageVariantComparator(
    private val work: StartupAvailabilityWork,
    private val progress: StartupCandidatePageProgress
) : Comparator<TmdbCachedVariant> {
    override fun compare(
        o1: TmdbCachedVariant,
        o2: TmdbCachedVariant
    ): Int {
        val oneConfirmed = startupCachedVariantConfirmsWork(
            work.id,
            work.year,
            progress.titles,
            o1
        )
        val twoConfirmed = startupCachedVariantConfirmsWork(
            work.id,
            work.year,
            progress.titles,
            o2
        )
        // Swapped arguments put true before false; equal results return zero.
        return compareValues(twoConfirmed, oneConfirmed)
    }
}
