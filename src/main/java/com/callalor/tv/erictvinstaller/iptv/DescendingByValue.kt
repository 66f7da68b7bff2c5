/*
 * Orders map entries by value, largest first, by passing the second entry's value first to
 * compareValues.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Comparateur d’entrées par **valeur décroissante**. */
class DescendingByValue<T> : Comparator<Map.Entry<T, Comparable<*>>> {
    override fun compare(a: Map.Entry<T, Comparable<*>>, b: Map.Entry<T, Comparable<*>>): Int =
        compareValues(b.value, a.value)
}
