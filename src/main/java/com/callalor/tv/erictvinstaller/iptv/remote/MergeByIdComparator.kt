package com.callalor.tv.erictvinstaller.iptv.remote

// Tri décroissant selon la valeur renvoyée par le sélecteur.
class MergeByIdComparator<T>(private val selector: (T) -> Comparable<*>?) : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int {
        // Swapping a and b gives descending order; compareValues ranks null lowest, so nulls sort
        // last.
        return compareValues(selector(b) as Comparable<Any?>?, selector(a) as Comparable<Any?>?)
    }
}
