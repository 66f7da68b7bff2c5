package com.callalor.tv.erictvinstaller

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders [Pair]s by their Int second component, highest first.
 */
class BuildGlobalAdviceSortedByDescending1<T> : Comparator<Any?> {
    /**
     * Swapped arguments give descending order; other input types throw ClassCastException.
     */
    public override fun compare(a: Any?, b: Any?): Int = compareValues((b as kotlin.Pair<*, *>).second as kotlin.Int, (a as kotlin.Pair<*, *>).second as kotlin.Int)

}
