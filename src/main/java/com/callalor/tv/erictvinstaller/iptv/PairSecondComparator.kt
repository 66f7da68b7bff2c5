package com.callalor.tv.erictvinstaller.iptv

import kotlin.Pair

/**
 * Orders Pairs by their second components, which must be comparable with each other; a null second
 * sorts first.
 */
private class PairSecondComparator<T> : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int = compareValues((a as Pair<*, *>).second as Comparable<*>?, (b as Pair<*, *>).second as Comparable<*>?)
}
