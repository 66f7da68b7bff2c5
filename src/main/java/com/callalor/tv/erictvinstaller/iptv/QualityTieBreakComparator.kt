package com.callalor.tv.erictvinstaller.iptv

// Falls back to a descending quality score when the previous ordering ties.
private class QualityTieBreakComparator(
    private val previous: Comparator<TmdbCachedVariant>
) : Comparator<TmdbCachedVariant> {
    override fun compare(
        o1: TmdbCachedVariant,
        o2: TmdbCachedVariant
    ): Int {
        val previousOrder = previous.compare(o1, o2)
        // Quality only breaks ties, so the previous ordering always wins.
        if (previousOrder != 0) return previousOrder
        // o2 is scored first, so higher scores sort earlier.
        return TitleNormalizer.qualityScore(o2.displayName)
            .compareTo(TitleNormalizer.qualityScore(o1.displayName))
    }
}
