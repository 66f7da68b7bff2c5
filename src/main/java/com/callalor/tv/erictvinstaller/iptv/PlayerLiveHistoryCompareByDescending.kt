/*
 * Sorts numbers largest first by comparing them as Longs in swapped order; non-numbers throw.
 */
package com.callalor.tv.erictvinstaller.iptv

private class PlayerLiveHistoryCompareByDescending<T> : Comparator<T> {
    override fun compare(first: T, second: T) =
        compareValues(
            (second as Number).toLong(),
            (first as Number).toLong()
        )
}
