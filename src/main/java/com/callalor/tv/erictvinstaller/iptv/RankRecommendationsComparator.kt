package com.callalor.tv.erictvinstaller.iptv

/** Tri décroissant sur le score (2ᵉ du couple). */
private class RankRecommendationsComparator<T> : Comparator<Pair<T, Double>> {
    /**
     * Arguments are swapped, so higher scores sort first and equal scores compare as 0.
     */
    override fun compare(o: Pair<T, Double>, o1: Pair<T, Double>): Int =
        compareValues(o1.second, o.second)
}
