/*
 * Puts variants that match one work ahead of the rest; a variant matches if its listTmdbId equals
 * the work id or the identity policy confirms it.
 */
package com.callalor.tv.erictvinstaller.iptv

// Orders confirmed variants before unconfirmed ones.
private class VariantConfirmedComparator(
    private val work: StartupAvailabilityWork
) : Comparator<TmdbCachedVariant> {
    /**
     * o2 is checked first so true ranks before false.
     */
    override fun compare(
        o1: TmdbCachedVariant,
        o2: TmdbCachedVariant
    ): Int =
        compareValues(
            isConfirmedStartupVariant(o2),
            isConfirmedStartupVariant(o1)
        )

    /**
     * A matching list id skips the policy; otherwise the policy gets confirmedYear, or year when
     * that is null, and confirmedTmdbId.
     */
    private fun isConfirmedStartupVariant(variant: TmdbCachedVariant): Boolean =
        variant.listTmdbId == work.id ||
            StartupAvailabilityIdentityPolicy.isConfirmed(
                work.id,
                work.year,
                variant.confirmedYear ?: variant.year,
                variant.confirmedTmdbId
            )
}
