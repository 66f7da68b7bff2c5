/*
 * Orders person-credit candidates from highest score to lowest; elements of any other type fail
 * the cast.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class ParsePersonCreditsComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val left = a as ParsePersonCreditsCandidate
        val right = b as ParsePersonCreditsCandidate
        return compareValues(right.score, left.score)
    }
}
