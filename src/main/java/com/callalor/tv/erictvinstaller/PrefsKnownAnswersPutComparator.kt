package com.callalor.tv.erictvinstaller

import kotlin.comparisons.compareValues

/** Orders stored known answers by the wall-clock prefix before '|'. */
class PrefsKnownAnswersPutComparator<T> : Comparator<Map.Entry<T, *>> {

    override fun compare(a: Map.Entry<T, *>, b: Map.Entry<T, *>): Int {

        val aVal = (a.value as? String)
            ?.substringBefore('|')
            ?.toLongOrNull() ?: 0L

        val bVal = (b.value as? String)
            ?.substringBefore('|')
            ?.toLongOrNull() ?: 0L

        return compareValues(aVal, bVal)
    }
}
