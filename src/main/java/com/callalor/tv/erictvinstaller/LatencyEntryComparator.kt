package com.callalor.tv.erictvinstaller

/** Compare deux entrées par latence (premier élément de la valeur) croissante. */
internal class LatencyEntryComparator<T> : Comparator<Map.Entry<String, Pair<Int, T>>> {
    /**
     * Only latency is compared, so equal latencies compare equal whatever the key.
     */
    override fun compare(o1: Map.Entry<String, Pair<Int, T>>, o2: Map.Entry<String, Pair<Int, T>>): Int =
        compareValues(o1.value.first, o2.value.first)
}
