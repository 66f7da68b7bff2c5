package com.callalor.tv.erictvinstaller.iptv

/** Last update order for Triple rows: second slot descending. */
private class SeriesTripleSecondDescendingComparator : Comparator<Pair<Triple<*, Long, *>, *>> {
    /**
     * Arguments are swapped so larger second values sort first.
     */
    override fun compare(o1: Pair<Triple<*, Long, *>, *>, o2: Pair<Triple<*, Long, *>, *>): Int =
        compareValues(o2.first.second, o1.first.second)
}
