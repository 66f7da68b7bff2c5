/*
 * Orders triples by their third value, largest first.
 */
package com.callalor.tv.erictvinstaller.iptv

private class SeriesProgressDescending : Comparator<Triple<Long, String, Long>> {
    override fun compare(a: Triple<Long, String, Long>, b: Triple<Long, String, Long>): Int {
        // The first two values are ignored, so triples with equal third values compare as equal.
        return compareValues(b.third, a.third)
    }
}
